// Stand-in for the Bukkit API (stubs/): registers listeners and permissions, and fires events to
// the listeners in priority order (LOWEST first), skipping ignoreCancelled handlers of a
// cancelled event.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

public class PluginManager {
    private static final class Handler {
        final Plugin plugin;
        final Listener listener;
        final Method method;
        final EventHandler annotation;

        Handler(Plugin plugin, Listener listener, Method method, EventHandler annotation) {
            this.plugin = plugin;
            this.listener = listener;
            this.method = method;
            this.annotation = annotation;
        }
    }

    private final List<Handler> handlers = new ArrayList<Handler>();
    private final Map<String, Permission> permissions = new LinkedHashMap<String, Permission>();

    /**
     * There is no enabled check here, whereas Bukkit throws IllegalPluginAccessException when a
     * disabled plugin registers a listener.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                EventHandler eh = m.getAnnotation(EventHandler.class);
                // A method that has the annotation but the wrong signature is skipped silently
                // here, whereas Bukkit logs an error for it.
                if (eh != null && m.getParameterCount() == 1
                        && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    m.setAccessible(true);
                    handlers.add(new Handler(plugin, listener, m, eh));
                }
            }
        }
        // stable sort: registration order within one priority
        handlers.sort(Comparator.comparing(h -> h.annotation.priority()));
    }

    public void callEvent(Event event) {
        for (Handler h : new ArrayList<Handler>(handlers)) {
            if (!h.method.getParameterTypes()[0].isInstance(event) || !h.plugin.isEnabled()) {
                continue;
            }
            if (h.annotation.ignoreCancelled() && event instanceof Cancellable
                    && ((Cancellable) event).isCancelled()) {
                continue;
            }
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                h.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Stand-in server only: forgets a disabled plugin's listeners. */
    public void unregisterAll(Plugin plugin) {
        handlers.removeIf(h -> h.plugin == plugin);
    }

    public void addPermission(Permission perm) {
        String key = perm.getName().toLowerCase(Locale.ENGLISH);
        if (permissions.containsKey(key)) {
            throw new IllegalArgumentException("The permission " + key + " is already defined!");
        }
        permissions.put(key, perm);
    }

    public Permission getPermission(String name) {
        return permissions.get(name.toLowerCase(Locale.ENGLISH));
    }
}
