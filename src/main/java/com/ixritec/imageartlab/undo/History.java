/*
 * Keeps the editor's undo stack as a list of Bundles, newest last, capped at 150 steps. Callers
 * record object creations, deletions and property actions; UndoOperation reads getLast, applies
 * the step and pops it with undoneLast. Grouping flags steps so that one undo walks back through
 * them to a marker. Each change notifies the listener with the new count and sets a fresh hash,
 * which shouldAutoSave compares with the one stored by autoSaveDone.
 */
package com.ixritec.imageartlab.undo;

import android.os.Bundle;

import com.ixritec.imageartlab.commonFuncs;

import java.util.ArrayList;
import java.util.List;

public class History {

    public interface OnHistoryListener {
        void countChange(int count);
    }

    public enum ComponentType {
        text, shape, multiple, bg, unspecified
    }

    private static final int HISTORY_LIMIT = 150;
    public static final String HISTORY_DATA = "histData";
    public static final String HISTORY_TYPE = "histType";
    public static final String HISTORY_REFERENCE = "histRef";
    public static final String HISTORY_KEEP_GOING = "histKeepGoing";
    public static final String HISTORY_GEOMETRY_ONLY = "histGeo";
    public static final String HISTORY_LAYOUT_ID = "histLayId";
    /**
     * True between startGrouping and endGrouping. Steps added in that span get HISTORY_KEEP_GOING,
     * so undo continues past them.
     */
    private boolean groupingOn = false;
    private List<Bundle> history;
    private OnHistoryListener listener;

    private String currentHash = null; // changes every time history is changed
    private String lastSavedHash = null; // hash at the last save (or autosave)

    public History(OnHistoryListener listener) {
        history = new ArrayList<>();
        this.listener = listener;
    }

    public Bundle getLast() {
        if (history.size() > 0)
            return history.get(history.size() - 1);
        return null;
    }

    public Bundle getBeforeLast() {
        if (history.size() > 1)
            return history.get(history.size() - 2);
        return null;
    }

    public void undoneLast() {
        if (history.size() > 0) {
            history.remove(history.size() - 1);
            countChanged();
        }
    }

    public boolean hasHistory() {
        return history.size() > 0;
    }

    public int getCount() {
        return history.size();
    }

    /**
     * The marker has no type and KEEP_GOING false, so a chained undo removes it without applying
     * anything and stops there. It is added directly, which skips the limit check and the
     * listener.
     */
    public void startGrouping() {
        groupingOn = true;

        Bundle groupMarker = new Bundle(1);
        groupMarker.putBoolean(HISTORY_KEEP_GOING, false);

        history.add(groupMarker);
    }

    public void endGrouping() {
        groupingOn = false;
    }

    /**
     * True when nothing has been saved yet, when nothing has changed since construction, or when
     * the stack changed after the last autoSaveDone.
     */
    public boolean shouldAutoSave() {
        return lastSavedHash == null || currentHash == null || !currentHash.equals(lastSavedHash);
    }

    public void autoSaveDone() {
        lastSavedHash = currentHash;
    }

    public void addAction(Bundle data, HistoryType type, String strRef) {
        Bundle step = createAction(data, type, strRef);
        addStep(step);
    }

    private static Bundle createAction(Bundle data, HistoryType type, String strRef) {
        Bundle action = new Bundle();

        action.putBundle(HISTORY_DATA, data);

        // A data bundle flagged under this key marks the step as geometry-only. That lets
        // UndoOperation merge consecutive such steps on one object.
        if (data.getBoolean("8PDnq"))
            action.putBoolean(HISTORY_GEOMETRY_ONLY, true);

        action.putSerializable(HISTORY_TYPE, type);
        action.putString(HISTORY_REFERENCE, strRef);

        return action;
    }

    /**
     * Only text and shape creations are recorded; other component types are ignored. The step
     * carries no data, because undoing a creation removes the object by reference.
     */
    public void addObjectCreation(String reference, ComponentType type) {
        if (type == ComponentType.text || type == ComponentType.shape) {
            Bundle objectCreation = new Bundle();

            objectCreation.putString(HISTORY_REFERENCE, reference);
            objectCreation.putSerializable(HISTORY_TYPE, type == ComponentType.text ? HistoryType.text_create : HistoryType.shape_create);

            addStep(objectCreation);
        }
    }

    public void addObjectDeletion(Bundle deletionData, int layoutId, String strReference, ComponentType type) {
        if (type == ComponentType.text || type == ComponentType.shape) {
            Bundle objectDeletion = new Bundle();

            objectDeletion.putString(HISTORY_REFERENCE, strReference);
            objectDeletion.putBundle(HISTORY_DATA, deletionData);
            objectDeletion.putSerializable(HISTORY_TYPE, type == ComponentType.text ? HistoryType.text_delete : HistoryType.shape_delete);
            // The layout id sits on the step itself, where UndoOperation reads it to put the
            // object back.
            objectDeletion.putInt(HISTORY_LAYOUT_ID, layoutId);

            addStep(objectDeletion);
        }
    }

    private void addStep(Bundle step) {
        if (groupingOn)
            step.putBoolean(HISTORY_KEEP_GOING, true);

        history.add(step);

        // The 151st add removes the first step, leaving 150.
        if (history.size() > HISTORY_LIMIT)
            history.remove(0);

        countChanged();
    }

    /**
     * Scans from the newest step and removes only the newest text, shape or background action.
     * Creations, deletions, z-order steps and group markers are skipped.
     */
    public void undoAddLastStep() {
        for (int i = history.size() - 1; i >= 0; i--) {
            Bundle step = history.get(i);
            HistoryType type = (HistoryType) step.getSerializable(HISTORY_TYPE);

            if (type == HistoryType.text_action || type == HistoryType.shape_action || type == HistoryType.bg_action) {
                history.remove(i);

                countChanged();
                break;
            }
        }
    }

    private void countChanged() {
        if (listener != null) listener.countChange(history.size());


        // The hash is the size plus three random characters, e.g. "5" plus a random suffix.
        // Returning to an earlier count therefore still usually yields a different hash.
        currentHash = history.size() + commonFuncs.getRandomString(3);
    }

    public int clearHistory() {
        int count = history.size();
        history.clear();
        countChanged();

        return count;
    }

    public void fromBundle(Bundle bundle) {
        if (bundle != null) {
            history.clear();

            try {
                for (String key : bundle.keySet()) {
                    // Each key must be a numeric index no greater than the current list size, as
                    // saveToBundle writes them. Any failure, such as a non-numeric key or an index
                    // beyond the list, empties the whole history.
                    history.add(Integer.valueOf(key), bundle.getBundle(key));

                    countChanged();
                }
            } catch (Exception e) {
                clearHistory();
            }
        }
    }

    public Bundle saveToBundle() {
        Bundle bundle = new Bundle();

        int i = 0;
        while (i < history.size()) {
            try {
                Bundle singleHist = history.get(i);
                // Steps are keyed by position as strings, with "0" for the oldest.
                bundle.putBundle(String.valueOf(i), singleHist);
                i++;
            } catch (Exception e) {
            }
        }

        return bundle;
    }

}
