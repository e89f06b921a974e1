/*
 * Checks two routes for repository events. A listener added to the connection sees add, save and
 * delete events carrying the object's path, each followed by a commit event. A listener registered
 * with the event sink bean counts repository-modified events.
 */
package com.bravetec.dharma.commons.repo;

import static org.junit.Assert.assertEquals;

import com.bravetec.dharma.commons.repo.LocalRepositoryTest.Item;
import com.bravetec.dharma.commons.repo.event.RepoEvent;
import com.bravetec.dharma.commons.repo.event.RepoEventListener;
import com.bravetec.dharma.commons.repo.event.RepoObjectEvent;
import com.bravetec.dharma.commons.repo.event.RepositoryModifiedEvent;
import com.bravetec.dharma.commons.util.event.ActiveEventListener;
import com.bravetec.dharma.commons.util.event.EventSink;
import com.bravetec.dharma.commons.util.spring.SpringFrameworkUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RepoEventsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listenersGetObjectAndCommitEventsAndTheSinkGetsModifiedEvents() throws Exception {
        final List<String> seen = new ArrayList<String>();
        // A one-element array, so the anonymous listener can increment a count held in a local
        // variable, which Java requires to be effectively final.
        final int[] modified = {0};
        ActiveEventListener<RepositoryModifiedEvent> sinkListener = new ActiveEventListener<RepositoryModifiedEvent>() {
            @Override protected void onEvent(RepositoryModifiedEvent event) {
                modified[0]++;
            }
        };
        SpringFrameworkUtil.getBean("dharma.EventSink", EventSink.class).registerListener(RepositoryModifiedEvent.class, sinkListener);
        Connection repo = LocalRepositoryTest.open(tmp);
        repo.addEventListener(new RepoEventListener() {
            public void notify(RepoEvent event) {
                // Only object events carry a path; other events, such as commits, are recorded by
                // class name alone.
                String path = event instanceof RepoObjectEvent ? " " + ((RepoObjectEvent) event).getPath() : "";
                seen.add(event.getClass().getSimpleName() + path);
            }
        });
        Item a = new Item("a", null);
        repo.add(a, true);
        repo.commit();
        repo.markChanged(a, null);
        repo.save(a, true);
        repo.commit();
        repo.delete(a, true, true);
        repo.commit();
        repo.close();
        assertEquals(Arrays.asList("RepoAddEvent /a", "RepoCommitEvent", "RepoSaveEvent /a", "RepoCommitEvent",
                "RepoDeleteEvent /a", "RepoCommitEvent"), seen);
        // Three commits give three modified events.
        assertEquals(3, modified[0]);
    }
}
