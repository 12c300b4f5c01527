/*
 * Stand-in for Confluence: the search index of the content (component "luceneConnection"), a Lucene 3.6.2
 * index in memory. It indexes every page of every space when first read, then each page the host's page
 * events name. Fields: handle ("page:<id>"), type, spacekey, title and content (the body's text).
 */
package standin;

import com.atlassian.bonnie.ILuceneConnection;
import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.event.Event;
import com.atlassian.event.EventListener;
import com.atlassian.spring.container.ContainerManager;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;

import java.io.IOException;

/**
 * The index is built lazily. The first withReader call, while no writer exists, walks every
 * space's top-level pages and their children depth-first, writes one document per page keyed by
 * its handle term, and commits. Later page events re-index only the named page, replacing the
 * document with the same handle, and events that arrive before that first read are dropped. Both
 * entry points synchronize on this object.
 */
public class ContentIndex implements ILuceneConnection, EventListener {
    private final RAMDirectory directory = new RAMDirectory();
    private IndexWriter writer;

    public synchronized Object withReader(ReaderAction action) {
        try {
            if (writer == null) indexAll();
            try (IndexReader reader = IndexReader.open(directory)) {
                return action.perform(reader);
            }
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot read the content index", ex);
        }
    }

    private void indexAll() throws IOException {
        writer = new IndexWriter(directory, new IndexWriterConfig(Version.LUCENE_36, new StandardAnalyzer(Version.LUCENE_36)));
        PageManager pageManager = (PageManager) ContainerManager.getComponent("pageManager");
        for (Space space : ((SpaceManager) ContainerManager.getComponent("spaceManager")).getAllSpaces()) {
            for (Page page : pageManager.getTopLevelPages(space)) indexTree(page);
        }
        writer.commit();
    }

    private void indexTree(Page page) throws IOException {
        index(page);
        for (Page child : page.getChildren()) indexTree(child);
    }

    private void index(Page page) throws IOException {
        Document document = new Document();
        document.add(new Field("handle", "page:" + page.getId(), Field.Store.YES, Field.Index.NOT_ANALYZED));
        document.add(new Field("type", page.getType(), Field.Store.YES, Field.Index.NOT_ANALYZED));
        document.add(new Field("spacekey", String.valueOf(page.getSpaceKey()), Field.Store.YES, Field.Index.NOT_ANALYZED));
        document.add(new Field("title", String.valueOf(page.getTitle()), Field.Store.YES, Field.Index.ANALYZED));
        document.add(new Field("content", page.getBodyAsStringWithoutMarkup(), Field.Store.NO, Field.Index.ANALYZED));
        writer.updateDocument(new Term("handle", "page:" + page.getId()), document);
    }

    @SuppressWarnings("rawtypes")
    public Class[] getHandledEventClasses() {
        return new Class[] { PageEvent.class };
    }

    /** Before the first read there is nothing to update: that read indexes every page. */
    public synchronized void handleEvent(Event event) {
        if (writer == null) return;
        Page page = ((PageEvent) event).getPage();
        try {
            index(page);
            writer.commit();
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot index " + page, ex);
        }
    }
}
