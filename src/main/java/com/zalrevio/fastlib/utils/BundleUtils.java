/*
 * Estimates how many parceled bytes each entry of a Bundle takes and reports the result as JSON.
 * Each key is removed in turn, and the drop in parceled size is credited to that key. The bundle's
 * contents are then restored and the whole size is measured again. The result holds the bundle's
 * identity id, its total size, and for each key its size and a value text cut to 512 characters.
 */
package com.zalrevio.fastlib.utils;

import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BundleUtils {
    private BundleUtils() {
    }

    /**
     * The pooled Parcel is recycled in finally, so it goes back even when writing throws.
     */
    private static int sizeAsParcel(Bundle bundle) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeBundle(bundle);
            return parcel.dataSize();
        } finally {
            parcel.recycle();
        }
    }

    private static class SizeTree {
        private String key; // 如果是根节点，这就是标识id
        private int totalSize; // bytes
        private List<SizeTree> subTrees;

        SizeTree(String key, int totalSize, List<SizeTree> subTrees) {
            this.key = key;
            this.totalSize = totalSize;
            this.subTrees = subTrees;
        }

        String getKey() {
            return key;
        }

        void setKey(String key) {
            this.key = key;
        }

        int getTotalSize() {
            return totalSize;
        }

        void setTotalSize(int totalSize) {
            this.totalSize = totalSize;
        }

        List<SizeTree> getSubTrees() {
            return subTrees;
        }

        void setSubTrees(List<SizeTree> subTrees) {
            this.subTrees = subTrees;
        }
    }

    /**
     * Mutates the caller's bundle while measuring, so no other thread may touch it meanwhile. For
     * example, 1000 bytes, then 700 after removing "a" and 100 after removing "b", credit "a" with
     * 300 and "b" with 600.
     */
    private static SizeTree sizeTreeFromBundle(Bundle bundle) {
        List<SizeTree> trees = new ArrayList<>(bundle.size());
        // The copy supplies both the key set to iterate, so the loop never walks the set it is
        // shrinking, and the values restored in finally.
        Bundle clone = new Bundle(bundle);
        try {
            int originalSize = sizeAsParcel(bundle);
            int currentSize = originalSize;
            for (String key : clone.keySet()) {
                bundle.remove(key);
                currentSize = sizeAsParcel(bundle);
                trees.add(new SizeTree(key, originalSize - currentSize, new ArrayList<SizeTree>()));
                originalSize = currentSize;
            }
        } finally {
            bundle.putAll(clone);
        }
        return new SizeTree("Bundle" + System.identityHashCode(bundle), sizeAsParcel(bundle), trees);
    }

    public static JSONObject bundleBreakdown(Bundle bundle) {
        JSONObject root = new JSONObject();
        try {
            SizeTree sizeTree = sizeTreeFromBundle(bundle);
            root.put("bundle", sizeTree.getKey());
            root.put("size", sizeTree.getTotalSize());
            JSONArray data = new JSONArray();
            for (SizeTree tree : sizeTree.getSubTrees()) {
                JSONObject s = new JSONObject();
                s.put("key", tree.getKey());
                s.put("size", tree.getTotalSize());
                // This read happens after the restore in sizeTreeFromBundle, so every measured key
                // is present again; values whose toString exceeds 512 characters are stored as
                // that truncated string.
                Object value = bundle.get(tree.getKey());
                if (value != null) {
                    if(value.toString().length() > 512){
                        s.put("value",value.toString().substring(0,512));
                    }else {
                        s.put("value",value);
                    }
                }
                data.put(s);
            }
            root.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return root;
    }
}
