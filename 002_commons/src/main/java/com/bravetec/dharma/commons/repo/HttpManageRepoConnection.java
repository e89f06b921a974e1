/*
 * Manages whole repositories over the HTTP repository connection: it selects the server's current
 * repository, uploads a repository file or directory, and downloads one into a local directory.
 * Directories are zipped into a temporary archive before upload, and downloads arrive as a zip
 * that is written to a temporary file and unpacked; each temporary file is deleted afterwards.
 * Every public operation is synchronized on the connection, and each transport connection is
 * released once its request finishes.
 */
package com.bravetec.dharma.commons.repo;

import com.bravetec.dharma.commons.security.IDharmaAuthentication;
import com.bravetec.dharma.commons.util.Dharma;
import com.bravetec.dharma.commons.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;

public class HttpManageRepoConnection extends HttpRepoConnection {

    public HttpManageRepoConnection(String location, IDharmaAuthentication credentials) throws PersistenceException {
        // Opens with an empty servlet context, not read-only, unencrypted, with no repository
        // password and no upgrade class.
        super(new IConnectionFactory.RepoOpenParams(location, "", credentials, false, false, null, null), null, true);
    }

    public synchronized void setCurrentRepo(String repo) throws PersistenceException {
        // The repository name is URL-encoded so characters such as & or spaces cannot break the
        // query string.
        HttpRepoConnection.HttpTransportConnection conn = execute("action=setCurrentRepo&repo="
                + StringUtils.urlEncode(repo));
        conn.release();
    }

    public synchronized void putRepo(String file, String repo) throws PersistenceException {
        File putFile = new File(file);
        // Recorded before putFile is replaced by the archive, so the finally block deletes only
        // the temporary zip and never the caller's own file.
        final boolean archived = putFile.isDirectory();
        if (putFile.isDirectory()) {
            try {
                putFile = createArchive(putFile);
            } catch (IOException e) {
                throw new PersistenceException(e);
            }
        }
        final File fPutFile = putFile;
        RequestStreamer streamer = new RequestStreamer() {
            public void stream(OutputStream os) throws IOException {
                FileInputStream s = null;
                try {
                    s = new FileInputStream(fPutFile);
                    HttpRepoConnection.copyStream(s, os);
                } finally {
                    // Both streams are closed even when copying fails.
                    Dharma.close(os);
                    Dharma.close(s);
                }
            }
        };
        try {
            HttpRepoConnection.HttpTransportConnection conn = execute("POST", "application/octet-stream",
                    "action=putRepo&repo=" + StringUtils.urlEncode(repo), streamer);
            conn.release();
        } finally {
            if (archived) {
                fPutFile.delete();
            }
        }
    }

    private File createArchive(File file) throws IOException {
        File tmpFile = File.createTempFile("tmp", ".zip");
        // The empty temp file is removed so the archive-aware File creates a new zip at that path
        // rather than opening an empty non-zip file; umount then writes the archive out.
        tmpFile.delete();
        de.schlichtherle.io.File archive = new de.schlichtherle.io.File(tmpFile);
        try {
            archive.copyAllFrom(file);
        } finally {
            de.schlichtherle.io.File.umount(archive);
        }
        return tmpFile;
    }

    public synchronized void getRepo(String repo, String dir) throws PersistenceException {
        HttpRepoConnection.HttpTransportConnection conn = execute("action=getRepo&repo=" + StringUtils.urlEncode(repo));
        FileOutputStream s = null;
        File tmpFile = null;
        InputStream is = null;
        try {
            is = conn.getInputStream();
            tmpFile = File.createTempFile("tmp", ".zip");
            s = new FileOutputStream(tmpFile);
            copyStream(is, s);
        } catch (IOException e) {
            Dharma.close(s);
            if (tmpFile != null) {
                tmpFile.delete();
            }
            throw new PersistenceException(Dharma.msg("Dharma.repo.HttpManageRepoConnection.RepoGetError"), e);
        } finally {
            Dharma.close(s);
            Dharma.close(is);
            conn.release();
        }
        // Extraction runs only after the transport connection is released, and the downloaded zip
        // is deleted whether or not extraction succeeds.
        if (tmpFile != null) {
            try {
                extractArchive(tmpFile, dir);
            } catch (IOException e) {
                throw new PersistenceException(e);
            } finally {
                tmpFile.delete();
            }
        }
    }

    private void extractArchive(File file, String dir) throws IOException {
        de.schlichtherle.io.File fromFile = new de.schlichtherle.io.File(file);
        try {
            File newDir = new File(dir);
            // Any existing content at dir is deleted first, so the result holds only the
            // downloaded repository.
            FileUtils.deleteDirectory(newDir);
            newDir.mkdirs();
            fromFile.copyAllTo(newDir);
        } finally {
            de.schlichtherle.io.File.umount(fromFile);
        }
    }

    protected boolean useChunking() {
        return false;
    }
}
