package com.bravetec.dharma.commons.security.ssh;

import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import java.io.Closeable;

/**
 * The SSHUserInfoProvider interface is used to provide information and data during
 * communication with a host/machine for various scenarios frequently provided by a
 * human, i.e., passwords, usernames, yes/no questions, etc. 
 */
public interface SSHUserInfoProvider extends UserInfo, UIKeyboardInteractive, Closeable {
}
