/*
 * Holds a cache key built from an id, a width, a height and a stamp, along with mutable current
 * and mark values and a list of child slots. writeTo serializes the packed dimensions, the id, a
 * slot count supplied by the caller and the masked mark, and hashCode mixes the id, the dimensions
 * and the children.
 */
package app.reflect;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CacheFileKey {

    private final long packed;
    private final int id, width, height;
    private final long stamp;
    private long current;
    private long mark;
    private List<Slot> children = new ArrayList<>();

    public CacheFileKey(int id, int width, int height, long stamp) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.stamp = stamp;
        // width and height combined into a single value
        this.packed = (long) width << 32 | height;
        this.mark = 1L;
    }

    public long getStamp() {
        return stamp;
    }

    public long getCurrent() {
        return current;
    }

    public void setCurrent(long current) {
        this.current = current;
    }

    public long getMark() {
        return mark;
    }

    public void setMark(long mark) {
        this.mark = mark;
    }

    public List<Slot> getChildren() {
        return children;
    }

    public void setChildren(List<Slot> children) {
        this.children = children;
    }

    public Slot addSlot(String key, String value) {
        return new PacketSender(this, key, value);
    }

    public Slot resolve(JsonTransform transformation) {
        return transformation.transform(this);
    }

    public void writeTo(LengthUtil out, long slots) throws IOException {
        out.writeLength(packed);
        out.writeLength(id);
        // The count comes from the caller, not from children.size().
        out.writeLength(slots);
        // only the low 20 bits of the mark are written
        out.writeLength(mark & 0xfffffL);
    }

    @Override
    public int hashCode() {
        int result = 7;
        result = 31 * result + id;
        result = 31 * result + width;
        result = 31 * result + height;
        result = 31 * result + (int) packed;
        result = 31 * result + (int) (packed >>> 32);
        // The hash depends on each child and on their order, so mutating the list changes the hash
        // of a key already stored in a hash map.
        for (Slot child : children) {
            result = 31 * result + child.hashCode();
        }
        return result;
    }

}
