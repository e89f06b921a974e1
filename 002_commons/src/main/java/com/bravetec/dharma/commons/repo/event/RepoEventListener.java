/*
 * Receives events of any RepoEvent subtype through notify.
 */
package com.bravetec.dharma.commons.repo.event;

public interface RepoEventListener {

    public void notify(RepoEvent event);

}
