/*
 * Immutable rectangle given as x, y, width and height, convertible to and from a four-entry list,
 * array or JSON array in that same order.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Rectangle on the display.
 */
public class DisplayFrame {

    private static final String TAG = "DisplayFrame";
    private static final Logger L = new Logger(TAG);

    private final int x;
    private final int y;
    private final int w;
    private final int h;

    public DisplayFrame(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    /**
     * Only the first four entries are used; a shorter array or list throws an index exception, and
     * a null Integer in the list fails on unboxing.
     */
    public DisplayFrame(int[] els) {
        this(els[0], els[1], els[2], els[3]);
    }

    public DisplayFrame(List<Integer> els) {
        this(els.get(0), els.get(1), els.get(2), els.get(3));
    }

    public List<Integer> asList() {
        List<Integer> list = new ArrayList<>();
        list.add(x);
        list.add(y);
        list.add(w);
        list.add(h);
        return list;
    }

    /**
     * Edges are inclusive on both sides: with x=10 and w=5, px from 10 to 15 is inside, which is
     * six columns rather than five.
     */
    public boolean contains(int px, int py) {
        if (px < x) return false;
        if (px > x + w) return false;
        if (py < y) return false;
        return !(py > y + h);
    }

    public int getHeight() {
        return h;
    }

    public int getWidth() {
        return w;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public JSONArray toJson() {
        JSONArray jarr = new JSONArray();
        jarr.put(x);
        jarr.put(y);
        jarr.put(w);
        jarr.put(h);
        return jarr;
    }

    @Override
    public String toString() {
        return "DisplayFrame [x=" + x + ", y=" + y + ", w=" + w + ", h=" + h + "]";
    }

    /**
     * Reads entries 0 to 3 in the order toJson writes them; a missing or non-numeric entry is
     * logged and null is returned.
     */
    public static DisplayFrame fromJson(JSONArray jarr) {
        try {
            int x = jarr.getInt(0);
            int y = jarr.getInt(1);
            int w = jarr.getInt(2);
            int h = jarr.getInt(3);
            return new DisplayFrame(x, y, w, h);
        } catch (JSONException e) {
            L.e("fromJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
}
