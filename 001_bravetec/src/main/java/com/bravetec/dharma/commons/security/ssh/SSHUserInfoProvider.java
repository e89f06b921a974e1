package com.bravetec.dharma.commons.security.ssh;

import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import java.io.Closeable;

/**
 * Combines JSch's UserInfo and UIKeyboardInteractive with Closeable.
 */
public interface SSHUserInfoProvider
  extends UserInfo,UIKeyboardInteractive,Closeable {
}
