/*
 * Builds a demo repository end to end from one main method: it deletes two on-disk repo
 * directories, registers three annotated object classes, fills a main repo with a folder tree of
 * Foo and Bar objects, then reads them back through visitors, by UUID and by path. It then saves,
 * deletes and restores one Bar, printing that Bar's metadata history after each commit. It
 * publishes the tree into a second repo through path filters, then checks the Bar out into a
 * workspace opened on the main repo's location, saves it and checks it in. The nested Base,
 * Folder, Foo and Bar types are the persisted model. AnonymousDA and AnonymousAuth supply the
 * admin identity passed when opening the main repo and the workspace.
 */
package com.bravetec.dharma.commons.repo.examples;

import com.bravetec.dharma.commons.concurrent.IProgressMonitor;
import com.bravetec.dharma.commons.repo.AbstractDharmaObject;
import com.bravetec.dharma.commons.repo.CheckinRequest;
import com.bravetec.dharma.commons.repo.CheckoutRequest;
import com.bravetec.dharma.commons.repo.Connection;
import com.bravetec.dharma.commons.repo.DharmaClassRegistry;
import com.bravetec.dharma.commons.repo.DharmaUuidReference;
import com.bravetec.dharma.commons.repo.GetOptions;
import com.bravetec.dharma.commons.repo.IDharmaObject;
import com.bravetec.dharma.commons.repo.ObjectSummary;
import com.bravetec.dharma.commons.repo.PersistenceException;
import com.bravetec.dharma.commons.repo.RepoObjectVisitor;
import com.bravetec.dharma.commons.repo.RepoService;
import com.bravetec.dharma.commons.repo.WorkspaceConnection;
import com.bravetec.dharma.commons.repo.annotations.DharmaAttribute;
import com.bravetec.dharma.commons.repo.annotations.DharmaClass;
import com.bravetec.dharma.commons.repo.annotations.DharmaRelationship;
import com.bravetec.dharma.commons.repo.sync.PublishOptions;
import com.bravetec.dharma.commons.repo.sync.SynchronizationRequest;
import com.bravetec.dharma.commons.security.DharmaAuthentication;
import com.bravetec.dharma.commons.security.GroupTemplate;
import com.bravetec.dharma.commons.security.IDharmaAuthentication;
import com.bravetec.dharma.commons.security.IGroup;
import com.bravetec.dharma.commons.util.CollectionUtils;
import com.bravetec.dharma.commons.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.acegisecurity.Authentication;
import org.acegisecurity.GrantedAuthority;
import org.acegisecurity.providers.UsernamePasswordAuthenticationToken;
import org.acegisecurity.userdetails.User;

/**
 * Simple example of Repository usage.
 */
public class SimpleExample {

    /**
     * Registered under the name folder with the folder flag set; main uses instances as parents,
     * and their names become the segments of the path later given to getByPath.
     */
    @DharmaClass(registeredName="folder", isFolder=true)
    protected static class Folder extends Base {
        public Folder() {}
        public Folder(String name) {
            super(name);
        }
    }
    
    /**
     * Carries two plain attributes, a UUID reference and three relationships to Bar (a single
     * object, a list and a map); externalBarMap is the only one marked isExternalRef=true.
     */
    @DharmaClass(registeredName="foo")
    private static class Foo extends Base {
        /**
         * Neither number nor boolean is assigned in main, so both keep their default value 0.
         */
        @DharmaAttribute(name="number") private long _long;
        @DharmaAttribute(name="boolean") private long _boolean;
        /**
         * Holds only the UUID of a Bar; main points it at the same Bar that externalBar holds as
         * an object, so that Bar is reachable both ways.
         */
        @DharmaAttribute(name="externalBarRef") private DharmaUuidReference externalBarRef;
        
        @DharmaRelationship(name="externalBar", isRef=true, isExternalRef=false, refType=DharmaRelationship.REF_TYPE.ID, type=Bar.class)
        private Bar externalBar;

        /**
         * Main fills this with ten Bars that are never given a parent or added on their own, so
         * they reach the repo only through this list when foo is added.
         */
        @DharmaRelationship(name="internalBarList", isRef=true, isExternalRef=false, refType=DharmaRelationship.REF_TYPE.ID, type=Bar.class)
        private final List<Bar> internalBarList = new ArrayList<>();

        /**
         * Keyed by each Bar's own UUID; every Bar put here is also parented under the External
         * Items Folder and added to the repo before foo.
         */
        @DharmaRelationship(name="externalBarMap", isRef=true, isExternalRef=true, refType=DharmaRelationship.REF_TYPE.ID, type=Bar.class)
        private final Map<String, Bar> externalBarMap = new HashMap<>();
        
        public Foo() {}
        public Foo(String name) {
            super(name);
        }
    }
    
    @DharmaClass(registeredName="bar")
    private static class Bar extends Base {
        public Bar() {}
        public Bar(String name) {
            super(name);
        }
    }
    
    /**
     * Common base for the three model classes: it persists a name attribute, reports it as the
     * Dharma name and opts into indexing.
     */
    private static abstract class Base extends AbstractDharmaObject {
        /**
         * Because getDharmaName returns this field, it is what appears in each object's Dharma
         * path.
         */
        @DharmaAttribute(name="name") protected String name;
        // Default constructor is REQUIRED
        public Base() {};
        public Base(String name) {
            this.name = name;
        }
        @Override public String getDharmaName() {return name;}
        /**
         * Returns true whether or not the object is embedded.
         */
        @Override public boolean shouldIndex(boolean embedded) {return true;}
    }
    
    
    /**
     * One shared admin identity, used both when opening the main repo and when opening the
     * workspace.
     */
    private static IDharmaAuthentication admin = new AnonymousDA("admin");
    
    /**
     * Wraps an AnonymousAuth in a username/password token with an empty password and grants it the
     * admin group template.
     */
    private static class AnonymousDA extends DharmaAuthentication {
        private static final long serialVersionUID = 4274824264641682246L;

        public AnonymousDA(String name) {
            super(new UsernamePasswordAuthenticationToken(new AnonymousAuth(name), ""), new IGroup[] {GroupTemplate.ADMIN_TEMPL});
        }
        
        /**
         * @see com.bravetec.dharma.commons.security.DharmaAuthentication#getSafeCopy()
         */
        @Override
        public AnonymousDA getSafeCopy() {
            // Returns this same instance rather than a new object, so every caller asking for a
            // copy shares it.
            return this;
        }
    }
    
    /**
     * Minimal Authentication whose principal is an Acegi User built from the given name.
     */
    private static class AnonymousAuth implements Authentication {
        private static final long serialVersionUID = 5929867650300789029L;
        private final User principal;
        public AnonymousAuth(String name) {
            // The four true flags mark the account as enabled, not expired, with credentials not
            // expired and not locked; the password is empty and the authority array has no
            // entries.
            principal = new User(name, "", true, true, true, true, new GrantedAuthority[0]);
        }
        
        /**
         * Ignores its argument, so isAuthenticated keeps returning false.
         */
        public void setAuthenticated(boolean isAuthenticated) {
        }
        
        /**
         * @see org.acegisecurity.Authentication#isAuthenticated()
         */
        @Override
        public boolean isAuthenticated() {
            return false;
        }
        
        /**
         * @see org.acegisecurity.Authentication#getAuthorities()
         */
        @Override
        public GrantedAuthority[] getAuthorities() {
            // Returns the User's authorities, which is the empty array passed in the constructor.
            return principal.getAuthorities();
        }
        
        /**
         * @see org.acegisecurity.Authentication#getCredentials()
         */
        @Override
        public Object getCredentials() {
            // Returns the User object itself rather than a password.
            return principal;
        }
        
        /**
         * @see org.acegisecurity.Authentication#getDetails()
         */
        @Override
        public Object getDetails() {
            return null;
        }
        
        /**
         * @see org.acegisecurity.Authentication#getPrincipal()
         */
        @Override
        public Object getPrincipal() {
            return principal;
        }
        
        /**
         * @see java.security.Principal#getName()
         */
        public String getName() {
            // The name comes from the User's username; toString reuses it.
            return principal.getUsername();
        }
        
        @Override
        public String toString() {
            return getName();
        }
    }
    
    public static void main(String[] args) {
        // Delete previous test repos
        try {
            // Each run starts from an empty main repo; if the delete throws, the stack trace is
            // printed and main returns before anything is opened.
            FileUtils.deleteDirectory(new File("SimpleExample-repo"));
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return;
        }
        try {
            // Same for the published repo directory, so the publish steps below start from
            // nothing.
            FileUtils.deleteDirectory(new File("SimpleExample-published-repo"));
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return;
        }
        
        // These start as null so the finally block can tell which connections are still open; each
        // is set back to null right after a normal close so it is not closed twice.
        Connection mainRepo = null;
        Connection publishRepo = null;
        WorkspaceConnection workspace = null;
        // Register our custom DharmaObject classes
        try {
            // All three classes are registered before any repo is opened or any object added.
            DharmaClassRegistry.sharedInstance().registerClass(Folder.class);
            DharmaClassRegistry.sharedInstance().registerClass(Foo.class);
            DharmaClassRegistry.sharedInstance().registerClass(Bar.class);
        
            // Open the main repo and populate it
            mainRepo = RepoService.open("location=SimpleExample-repo", admin);
            
            Folder f1 = new Folder("Top Folder");
            mainRepo.add(f1, true);
            Folder f2 = new Folder("External Items Folder");
            // Each child gets its parent before it is added, and parents are always added before
            // their children.
            f2.setDharmaParentObject(f1);
            mainRepo.add(f2, true);
            Bar externalBar = new Bar("External Bar");
            externalBar.setDharmaParentObject(f2);
            mainRepo.add(externalBar, true);
            
            Foo foo = new Foo("Foo");
            foo.setDharmaParentObject(f1);
            foo.externalBarRef = new DharmaUuidReference(externalBar.getDharmaUuid());
            foo.externalBar = externalBar;
            // Each pass makes one unparented Bar kept only in foo's list and one Bar parented
            // under f2 and added at once; after ten passes foo holds 10 list and 10 map entries
            // and f2 holds 11 Bars.
            for (int i = 0; i < 10; ++i) {
                Bar internalBarItem = new Bar("Internal Bar Item " + i);
                foo.internalBarList.add(internalBarItem);
                Bar externalBarItem = new Bar("External Bar Item " + i);
                externalBarItem.setDharmaParentObject(f2);
                foo.externalBarMap.put(externalBarItem.getDharmaUuid(), externalBarItem);
                mainRepo.add(externalBarItem, true);
            }
            // Foo is added last, after every Bar it refers to by map or by single reference has
            // been added.
            mainRepo.add(foo, true);
            mainRepo.commit();
            
            mainRepo.clearCache();
            
            // Visit all repo objects
            System.out.println("********** Visit All Items **********");
            // The anonymous visitor is never stored or called afterward, so the traversal and its
            // printing run from within its constructor.
            new RepoObjectVisitor(mainRepo, true, true, true, false) {
                @Override public void visit(IDharmaObject t) throws Throwable {
                    System.out.println("    " + t.getDharmaPath() + " (" + t.getDharmaUuid() + ")");
                }
            };

            // Get one repo object
            System.out.println("********** GetById **********");
            IDharmaObject myFoo = mainRepo.getById(foo.getDharmaUuid(), GetOptions.SECURE_THROW);
            System.out.println("    " + myFoo.getDharmaPath() + " (" + myFoo.getDharmaUuid() + ")");
            
            // Visit one repo object's external references
            System.out.println("********** Visit Foo's External References **********");
            // This overload also takes a starting object, here the Foo fetched by UUID, so the
            // traversal begins from it.
            new RepoObjectVisitor(myFoo, mainRepo, true, false, false, true, false) {
                @Override public void visit(IDharmaObject t) throws Throwable {
                    System.out.println("    " + t.getDharmaPath() + " (" + t.getDharmaUuid() + ")");
                }
            };
            
            // Get one repo object by path
            System.out.println("********** GetByPath **********");
            // The path is made of the names given above to Top Folder, External Items Folder and
            // External Bar.
            IDharmaObject myBar = mainRepo.getByPath("/Top Folder/External Items Folder/External Bar", GetOptions.SECURE_THROW);
            System.out.println("    " + myBar.getDharmaPath() + " (" + myBar.getDharmaUuid() + ")");
            
            // A bit of fun with versions
            System.out.println("********** Save **********");
            // Every save and delete in main is preceded by markChanged on the same object.
            mainRepo.markChanged(myBar, null);
            mainRepo.save(myBar, true);
            mainRepo.commit();

            // The loop prints records numbered from 1 while reading list index i-1, so a 3-element
            // history prints records 1 to 3.
            List<ObjectSummary> history = mainRepo.getAllMetaDataById(myBar.getDharmaUuid(), Connection.GetMetaDataOptions.LEAVEOUT_COMMENTS);
            for (int i = 1; i <= history.size(); ++i) {
                System.out.println("    record " + i + ": " + history.get(i-1));
            }
            System.out.println("********** Delete **********");
            mainRepo.markChanged(myBar, null);
            mainRepo.delete(myBar, true, true);
            mainRepo.commit();

            history = mainRepo.getAllMetaDataById(myBar.getDharmaUuid(), Connection.GetMetaDataOptions.LEAVEOUT_COMMENTS);
            for (int i = 1; i <= history.size(); ++i) {
                System.out.println("    record " + i + ": " + history.get(i-1));
            }
            System.out.println("********** Restore Bar to record 2 **********");
            // history.get(1) is the second record and get(2) the third, so after the earlier save
            // and delete at least three records must exist or an IndexOutOfBoundsException is
            // thrown; the id passed is the UUID, a hash sign and the second record's version key.
            myBar = mainRepo.getById(myBar.getDharmaUuid() + "#" + history.get(1).getVersionKey(), GetOptions.SECURE_NO_THROW);
            // The loaded past record takes its object version from the third record before it is
            // marked changed and saved.
            myBar.setDharmaVersion(history.get(2).getObjectVersion());
            mainRepo.markChanged(myBar, null);
            mainRepo.save(myBar, true);
            mainRepo.commit();
            history = mainRepo.getAllMetaDataById(myBar.getDharmaUuid(), Connection.GetMetaDataOptions.LEAVEOUT_COMMENTS);
            for (int i = 1; i <= history.size(); ++i) {
                System.out.println("    record " + i + ": " + history.get(i-1));
            }

            // Publish the repo for other users.
            System.out.println("********** Publish **********");
            // Opened without an authentication argument, unlike the main repo.
            publishRepo = RepoService.open("location=SimpleExample-published-repo");
            PublishOptions options = new PublishOptions(mainRepo, publishRepo, new IProgressMonitor.StdOut());
            // The first publish includes only the External Items Folder, so the Bars under it are
            // synced before anything else.
            options.getFilter().getIncludePaths().add("/Top Folder/External Items Folder");
            SynchronizationRequest sync = new SynchronizationRequest(options);
            sync.commit("Publish external items");

            // The same options object is reused, so its include list now holds both paths, the
            // earlier folder and Top Folder.
            options.getFilter().getIncludePaths().add("/Top Folder");
            sync = new SynchronizationRequest(options);
            sync.commit("Publish other items");

            // Visit all repo objects (published repo)
            System.out.println("********** Visit All Items In Published Repo **********");
            new RepoObjectVisitor(publishRepo, true, true, true, false) {
                @Override public void visit(IDharmaObject t) throws Throwable {
                    System.out.println("    " + t.getDharmaPath() + " (" + t.getDharmaUuid() + ")");
                }
            };

            // Save another change, then republish
            System.out.println("********** Save **********");
            mainRepo.markChanged(myBar, null);
            mainRepo.save(myBar, true);
            mainRepo.commit();
            history = mainRepo.getAllMetaDataById(myBar.getDharmaUuid(), Connection.GetMetaDataOptions.LEAVEOUT_COMMENTS);
            for (int i = 1; i <= history.size(); ++i) {
                System.out.println("    record " + i + ": " + history.get(i-1));
            }
            System.out.println("********** Publish Save **********");
            // Resync the published repo with the main repo.
            options = new PublishOptions(mainRepo, publishRepo, new IProgressMonitor.StdOut());
            options.getFilter().getIncludePaths().add("/");
            sync = new SynchronizationRequest(options);
            sync.commit("Publish Bar Save");
            publishRepo.close();
            publishRepo = null;
            
            mainRepo.close();
            mainRepo = null;
            
            // Check out the object into a workspace
            workspace = RepoService.openWorkspaceConnection("location=SimpleExample-repo;shared=true", admin);
            System.out.println("********** Checkout External Bar and Save **********");
            // Checks out a list with the single UUID of the Bar restored above.
            CheckoutRequest co = new CheckoutRequest(workspace, CollectionUtils.toList(new String[] {myBar.getDharmaUuid()}), false, false, false, false, null, new IProgressMonitor.StdOut());
            co.execute();
            // The Bar is fetched again through the workspace so that the save and commit below go
            // through the workspace connection.
            myBar = workspace.getById(myBar.getDharmaUuid(), GetOptions.SECURE_NO_THROW);
            workspace.markChanged(myBar, null);
            workspace.save(myBar, true);
            workspace.commit();
            history = workspace.getAllMetaDataById(myBar.getDharmaUuid(), Connection.GetMetaDataOptions.LEAVEOUT_COMMENTS);
            for (int i = 1; i <= history.size(); ++i) {
                System.out.println("    record " + i + ": " + history.get(i-1));
            }
            // Checkin the save back to the original repo
            System.out.println("********** Checkin External Bar **********");
            List<String> uuids = CollectionUtils.toList(new String[] {myBar.getDharmaUuid()});
            // Only the uuids field of the parameters is set before the check-in runs.
            CheckinRequest.CheckinParameters parms = new CheckinRequest.CheckinParameters();
            parms.uuids = uuids;
            CheckinRequest ci = new CheckinRequest(parms, workspace, null);
            ci.execute();
            // History is read through the workspace again after the check-in.
            history = workspace.getAllMetaDataById(myBar.getDharmaUuid(), Connection.GetMetaDataOptions.LEAVEOUT_COMMENTS);
            for (int i = 1; i <= history.size(); ++i) {
                System.out.println("    record " + i + ": " + history.get(i-1));
            }
            workspace.close();
            workspace = null;
            
        }
        catch (PersistenceException pe) {
            pe.printStackTrace();
        }
        finally {
            // Each close sits in its own try, so a failure closing one connection still lets the
            // rest be closed, in the order workspace, published repo, main repo.
            try {
                if (workspace != null) workspace.close();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                if (publishRepo != null) publishRepo.close();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                if (mainRepo != null) mainRepo.close();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }
}
