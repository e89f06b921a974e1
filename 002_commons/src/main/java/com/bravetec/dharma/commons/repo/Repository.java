/*
 * Describes the repository itself as a stored object registered as "repository", which is not
 * synchronized and saves no summary. It records which layout version the repository is on. The
 * class also carries the current layout and document versions together with the ordered upgrader
 * arrays that go with them. A static helper tells remote repository locations from local ones.
 */
package com.bravetec.dharma.commons.repo;

import com.bravetec.dharma.commons.repo.annotations.DharmaAttribute;
import com.bravetec.dharma.commons.repo.annotations.DharmaClass;
import com.bravetec.dharma.commons.repo.upgrade.IRepoDocumentUpgrader;
import com.bravetec.dharma.commons.repo.upgrade.UpgradeRepoDoc_10_x_11;
import com.bravetec.dharma.commons.repo.upgrade.UpgradeRepoDoc_11_x_12;
import com.bravetec.dharma.commons.repo.upgrade.UpgradeRepoDoc_12_x_13;
import com.bravetec.dharma.commons.repo.upgrade.UpgradeRepoDoc_13_x_14;
import com.bravetec.dharma.commons.repo.upgrade.UpgradeRepoDoc_1_x_2;
import com.bravetec.dharma.commons.repo.upgrade.UpgradeRepoDoc_2_x_3;
import com.bravetec.dharma.commons.repo.upgrade.UpgradeRepoDoc_3_x_4;
import com.bravetec.dharma.commons.repo.upgrade.UpgradeRepoDoc_4_x_5;
import com.bravetec.dharma.commons.repo.upgrade.UpgradeRepoDoc_5_x_6;
import com.bravetec.dharma.commons.repo.upgrade.UpgradeRepoDoc_6_x_7;
import com.bravetec.dharma.commons.repo.upgrade.UpgradeRepoDoc_7_x_8;
import com.bravetec.dharma.commons.repo.upgrade.UpgradeRepoDoc_8_x_9;
import com.bravetec.dharma.commons.repo.upgrade.UpgradeRepoDoc_9_x_10;
import com.bravetec.dharma.commons.repo.upgrade.UpgradeRepo_1_x_2;
import com.bravetec.dharma.commons.repo.upgrade.UpgradeRepo_2_x_3;
import com.bravetec.dharma.commons.repo.upgrade.UpgradeRepo_3_x_4;

@DharmaClass(registeredName = Repository.NAME, isSynchronizable = false, saveSummary = false)
public class Repository extends AbstractDharmaObject {

   private static final long serialVersionUID = 1L;

   public static final String REPO_LAYOUT_VERSION = "4";

   /**
    * REPO_LAYOUT_UPGRADES has three entries, which is as many steps as it takes to go from the
    * field's initial "1" to the current "4".
    */
   public static final IRepoLayoutUpgrader[] REPO_LAYOUT_UPGRADES = new IRepoLayoutUpgrader[] { new UpgradeRepo_1_x_2(),
      new UpgradeRepo_2_x_3(), new UpgradeRepo_3_x_4() };

   public static final String DOCUMENT_VERSION = "14";

   /**
    * DOCUMENT_UPGRADES has thirteen entries, which matches the steps from 1 up to the current
    * DOCUMENT_VERSION of "14".
    */
   public static final IRepoDocumentUpgrader[] DOCUMENT_UPGRADES = new IRepoDocumentUpgrader[] { new UpgradeRepoDoc_1_x_2(),
      new UpgradeRepoDoc_2_x_3(), new UpgradeRepoDoc_3_x_4(), new UpgradeRepoDoc_4_x_5(), new UpgradeRepoDoc_5_x_6(),
      new UpgradeRepoDoc_6_x_7(), new UpgradeRepoDoc_7_x_8(), new UpgradeRepoDoc_8_x_9(), new UpgradeRepoDoc_9_x_10(),
      new UpgradeRepoDoc_10_x_11(), new UpgradeRepoDoc_11_x_12(), new UpgradeRepoDoc_12_x_13(), new UpgradeRepoDoc_13_x_14() };

   @DharmaAttribute(name = "repoLayoutVersion")
   private String repoLayoutVersion = "1";

   public static final String NAME = "repository";

   public static final String PATH = "/repository";

   @Override
   public String getDharmaName() {
      return NAME;
   }

   public static boolean isRemote(final String repositoryLocation) {
      return (repositoryLocation != null)
         && (repositoryLocation.toLowerCase().startsWith("http://") || repositoryLocation.toLowerCase().startsWith("https://"));
   }

   @Override
   public boolean isSecure() {
      return false;
   }

   public String getRepoLayoutVersion() {
      // A null field reads as the current REPO_LAYOUT_VERSION "4", not as the initial "1".
      if (repoLayoutVersion == null) {
         return Repository.REPO_LAYOUT_VERSION;
      }
      return repoLayoutVersion;
   }

   public void setRepoLayoutVersion(final String repoLayoutVersion) {
      this.repoLayoutVersion = repoLayoutVersion;
   }

   @Override
   public boolean shouldIndex(final boolean embedded) {
      return true;
   }

}
