import java.util.Hashtable;

/**
 * The loaded resources by id. Past the bounds given to setup (entries, bytes) the table is
 * emptied before the next one goes in.
 */
public class ResourceCache {
    public static Hashtable cache = new Hashtable();
    public static int maxCount;
    public static int maxBytes;
    public static int bytes;

    public static final void setup(Hashtable table, int count, int size) {
        // The given table becomes the cache; bytes is not recounted.
        cache = table;
        maxCount = count;
        maxBytes = size;
    }

    public static final void put(Integer key, Resource resource) {
        // maxCount 0, as before setup, means no bounds. Passing either bound empties the whole
        // table, and a resource larger than maxBytes still goes in.
        if (maxCount > 0 && (cache.size() >= maxCount || bytes + resource.size > maxBytes)) {
            clear();
        }
        cache.put(key, resource);
        bytes += resource.size;
    }

    public static final void release(int id) {
        Resource resource = (Resource) cache.remove(new Integer(id));
        if (resource != null) {
            bytes -= resource.size;
        }
    }

    public static final void unload(int id) {
        release(id);
    }

    public static final void clear() {
        cache.clear();
        bytes = 0;
    }
}
