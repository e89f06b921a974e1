/*
 * Supplies repository connections from a RepoOpenParams bundle, with Default delegating to
 * RepoService.open and reporting the fixed remote context string. RepoOpenParams collects
 * location, servlet context, credentials and the read-only, encryption, upgrade, workspace,
 * snapshot and client identity options; setters are public while most getters are package-private,
 * so only code in this package reads credentials, the encrypt password and the effective user.
 * Values are stored as given with no validation, except the effective user, which depends on the
 * credentials already set.
 */
package com.bravetec.dharma.commons.repo;

import com.bravetec.dharma.commons.security.DharmaAuthentication;
import com.bravetec.dharma.commons.security.IDharmaAuthentication;

public interface IConnectionFactory {

    /**
     * Ends with & so further query parameters can be appended directly.
     */
    public final static String PAS_STUDIO_REMOTE_CONTEXT = "/PAS/studio?service=repo&";
    
    public String getRemoteContext();
    
    public Connection getConnection(RepoOpenParams params) throws PersistenceException;

    public static final class RepoOpenParams {

        String _location;
        String _context;
        IDharmaAuthentication _credentials;
        boolean _readOnly;
        boolean _encrypted;
        String _encryptPassword;
        String _upgradeClass;

        /**
         * Stays null unless setEffectiveUser passes its administrator check.
         */
        private String _effectiveUser;

        private boolean _workspace;

        private String _snapshot;

        private String clientNodeId;

        private String clientSessionId;

        /**
         * Workspace, snapshot, client ids and effective user are not constructor arguments and
         * start as false or null.
         */
        public RepoOpenParams(String location, String context, IDharmaAuthentication credentials, boolean readOnly,
                boolean encrypted, String repoPwd, String upgradeClass) {
            _location = location;
            _context = context;
            _credentials = credentials;
            _readOnly = readOnly;
            _encrypted = encrypted;
            // The repository password is kept as the encrypt password and read back through
            // getEncryptPassword.
            _encryptPassword = repoPwd;
            _upgradeClass = upgradeClass;
        }
        
        public boolean isWorkspace() {
            return _workspace;
        }
        
        public void setWorkspace(boolean _workspace) {
            this._workspace = _workspace;
        }
        
        public String getSnapshot() {
            return _snapshot;
        }
        
        public void setSnapshot(String _snapshot) {
            this._snapshot = _snapshot;
        }

        public String getClientNodeId() {
            return clientNodeId;
        }
        
        public void setClientNodeId(String clientNodeId) {
            this.clientNodeId = clientNodeId;
        }
        
        public String getClientSessionId() {
            return clientSessionId;
        }
        
        public void setClientSessionId(String clientSessionId) {
            this.clientSessionId = clientSessionId;
        }

        // Only administrators may act on behalf of another user.
        public void setEffectiveUser(String effectiveUser) {
            // Credentials must be set before this call: with null or non-DharmaAuthentication
            // credentials, or a non-administrator, the value is silently dropped and any earlier
            // effective user is kept.
            if (getCredentials() instanceof DharmaAuthentication
                    && ((DharmaAuthentication) getCredentials()).isAdministrator()) {
                this._effectiveUser = effectiveUser;
            }
        }

        String getEffectiveUser() {
            return _effectiveUser;
        }

        public void setUpgradeClass(String upgradeClass) {
            _upgradeClass = upgradeClass;
        }

        String getUpgradeClass() {
            return _upgradeClass;
        }

        public void setEncryptPassword(String password) {
            _encryptPassword = password;
        }

        String getEncryptPassword() {
            return _encryptPassword;
        }

        public void setEncrypted(boolean _encrypted) {
            this._encrypted = _encrypted;
        }

        boolean isEncrypted() {
            return _encrypted;
        }

        public void setReadOnly(boolean only) {
            _readOnly = only;
        }

        boolean isReadOnly() {
            return _readOnly;
        }

        public void setCredentials(IDharmaAuthentication _credentials) {
            this._credentials = _credentials;
        }

        IDharmaAuthentication getCredentials() {
            return _credentials;
        }

        public void setServletContext(String _context) {
            this._context = _context;
        }

        String getServletContext() {
            return _context;
        }

        public void setLocation(String _location) {
            this._location = _location;
        }

        public String getLocation() {
            return _location;
        }
    }

    /**
     * Nested in an interface, this class is implicitly public and static, so it can be created as
     * new IConnectionFactory.Default() without an enclosing instance.
     */
    public class Default implements IConnectionFactory {

        public Connection getConnection(RepoOpenParams params) throws PersistenceException {
            return RepoService.open(params);
        }

        public String getRemoteContext() {
            return IConnectionFactory.PAS_STUDIO_REMOTE_CONTEXT;
        }
    }
}
