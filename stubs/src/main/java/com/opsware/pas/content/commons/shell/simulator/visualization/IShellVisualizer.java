// Stand-in for the shell simulator's visualizer: a record of one shell session, rendered as XML.
package com.opsware.pas.content.commons.shell.simulator.visualization;

public interface IShellVisualizer {

    String getXMLSummary();
}
