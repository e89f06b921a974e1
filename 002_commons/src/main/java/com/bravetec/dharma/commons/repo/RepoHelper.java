/*
 * Copies every object reached from the source roots into the target; the walk runs inside the
 * RepoObjectVisitor constructor, so copying is done when the new expression returns.
 */
package com.bravetec.dharma.commons.repo;

import com.bravetec.dharma.commons.concurrent.IProgressMonitor;
import com.bravetec.dharma.commons.util.Dharma;

import org.apache.commons.lang.mutable.MutableLong;

/**
 * A static utility class which gives useful repository functions, such as copying
 * a repository.
 *
 */
public final class RepoHelper {

	public static void copyRepo(final Connection source, final Connection target, final IProgressMonitor progressMonitor) throws PersistenceException {
		// A mutable holder is used because the anonymous visitor cannot reassign a captured local.
		final MutableLong copied = new MutableLong();
		
		new RepoObjectVisitor(source, false, true, true, false) {	
			@Override
			public void visit(IDharmaObject object) throws Throwable {
				if(progressMonitor != null) {
					progressMonitor.setProgressMessage(Dharma.msg("Dharma.repo.RepoHelper.AddMessage", object.getDharmaPath()));
				}
				// save it (without versioning)
				target.save(object, false);
				
				long num = copied.longValue() + 1;
				copied.setValue(num);
				
				// With 12,000 objects this commits at 5,000 and 10,000, and the final commit
				// writes the last 2,000.
				if(num % 5000 == 0) {
					target.commit();
				}
			}			
		};
		
		if(progressMonitor != null) {
			progressMonitor.setProgressMessage(Dharma.msg("Dharma.repo.RepoHelper.CommitMessage"));
		}
		
		target.commit();
	}


}
