// Stand-in for the platform (absent here): the open views of the session, by page id.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, IFormView> views = new LinkedHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    /** Views here carry their plugins anyway, so this is the same view. */
    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    /** The open views, oldest first. */
    public List<IFormView> getViews() {
        return new ArrayList<>(views.values());
    }

    public void put(IFormView view) {
        views.put(view.getPageId(), view);
    }

    public void remove(String pageId) {
        views.remove(pageId);
    }

    /** Forgets every view (a new session). */
    public void clear() {
        views.clear();
    }
}
