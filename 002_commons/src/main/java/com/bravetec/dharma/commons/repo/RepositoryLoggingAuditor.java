/*
 * Writes one log4j info line per audited repository change through a single eagerly created
 * instance. The line names the old path and revision taken from the summary, the change verb and
 * the author. For changes other than add and delete it also gives the new path and revision, and
 * it stays silent when the revision did not change.
 */
package com.bravetec.dharma.commons.repo;

import com.bravetec.dharma.commons.repo.sync.Change;

import org.apache.log4j.Logger;

public class RepositoryLoggingAuditor implements IRepositoryAuditor {

   protected Logger _log = Logger.getLogger(getClass());

   private static volatile RepositoryLoggingAuditor auditor = new RepositoryLoggingAuditor();

   private RepositoryLoggingAuditor() {}

   public static RepositoryLoggingAuditor getAuditor() {
      return auditor;
   }

   @Override
   public void addTrail(final Change.ChangeType type, final String author, final ObjectSummary objectSummary,
      final IDharmaObject object) {
      StringBuilder buf = new StringBuilder();
      Version.Revision revision = null;
      boolean logAudit = true;
      // For an ADD, or when no summary is given, the message starts from the object itself, so
      // object must be non-null in that case.
      if ((objectSummary != null) && (type != Change.ChangeType.ADD)) {
         revision = objectSummary.getObjectVersion().getLatestRevision();
         buf.append(objectSummary.getObjectPath()).append(" (Revision: ")
            .append(objectSummary.getObjectVersion().getLatestRevisionString()).append(") ");
      } else {
         buf.append(object.getDharmaPath()).append(" (Revision: ").append(object.getDharmaVersion().getLatestRevisionString())
            .append(") ");
      }
      buf.append(type.getVerb()).append(" by ").append(author);
      // Only changes other than add and delete compare revisions and append the target. Here
      // object is dereferenced, so it must not be null.
      if ((type != Change.ChangeType.DELETE) && (type != Change.ChangeType.ADD)) {
         if ((revision != null) && revision.equals(object.getDharmaVersion().getLatestRevision())) {
            // When the stored latest revision equals the object's latest revision, nothing
            // changed, so the line is built but never logged.
            logAudit = false;
         }
         buf.append(" to ").append(object.getDharmaPath()).append(" (Revision: ")
            .append(object.getDharmaVersion().getLatestRevisionString()).append(")");
      }
      if (logAudit) {
         _log.info(buf.toString());
      }
   }
}
