/*
 * Undoes the newest step of MainActivity's history. If an option panel is open, the undo goes to
 * the drawing panel or cancels the panel, and the stack is left alone. Otherwise the top of the
 * stack is first pruned of redundant steps; then the last step is reversed according to its type
 * and popped. The call repeats itself while the popped step belonged to a group.
 */
package com.ixritec.imageartlab.undo;

import android.os.Bundle;
import android.widget.Toast;

import com.ixritec.imageartlab.MainActivity;
import com.ixritec.imageartlab.ShapeObject.ShapeComponent;
import com.ixritec.imageartlab.TextObject.TextComponent;
import com.ixritec.imageartlab.commonFuncs;

public class UndoOperation {
    /**
     * Static methods only.
     */
    private UndoOperation() {
    }

    public static void undo(MainActivity ctx) {
        if (!ctx.history.hasHistory()) {
            Toast.makeText(ctx.getApplicationContext(), "No undo left", Toast.LENGTH_SHORT).show();
            return;
        }

        // Read before anything is pruned. Pruning only runs for an ungrouped top step, so grouped
        // steps are undone exactly as recorded.
        boolean keepGoing = ctx.history.getLast().getBoolean(History.HISTORY_KEEP_GOING);

        try {
            // An open option panel takes the undo and the history is left as is, even in the
            // middle of a chain of grouped steps.
            if (ctx.isOptionExpandOpen()) {
                if (ctx.drawingPanel.isDrawing()) {
                    ctx.drawingPanel.undo();
                } else {
                    ctx.optionExpandCancelAction();
                }

                return;
            }

            if (!keepGoing) {
                forgetUnnecessaryHistory(ctx.history);
                forgetDuplicateHistory(ctx.history);
            }

            // do the real undo!
            Bundle lastStep = ctx.history.getLast();

            if (lastStep != null) {
                HistoryType type = (HistoryType) lastStep.getSerializable(History.HISTORY_TYPE);

                if (type != null) {
                    String strRef = lastStep.getString(History.HISTORY_REFERENCE);
                    Bundle data = lastStep.getBundle(History.HISTORY_DATA);

                    if (type == HistoryType.z_change) {
                        // A z-order step keeps its layout id inside its data bundle, unlike
                        // deletions, which keep it on the step.
                        ctx.textContain.undoObjectZChange(strRef, data.getInt(History.HISTORY_LAYOUT_ID));
                    } else if (getComponentType(type) == History.ComponentType.bg) {
                        // The background step's data holds the state to restore. The preview is
                        // rebuilt from it, then the background is refreshed.
                        ctx.recreatePreviewBg(data);
                        ctx.updateBackground(true);
                    } else if (getComponentType(type) == History.ComponentType.text) {
                        // Looked up before branching, so creation and action undos do nothing when
                        // the object is no longer there.
                        TextComponent tc = ctx.textContain.getTextByRef(strRef);

                        if (type == HistoryType.text_create) {
                            if (tc != null)
                                ctx.textContain.undoCreateText(strRef);
                        } else if (type == HistoryType.text_delete) {
                            // A deletion is reversed by recreating the object from the saved data
                            // at its old layout id.
                            if (data != null)
                                ctx.textContain.undoDeleteText(data, lastStep.getInt(History.HISTORY_LAYOUT_ID), strRef);
                        } else if (type == HistoryType.text_action) {
                            if (data != null && tc != null)
                                tc.applyBundle(data, false);
                        }
                    } else if (getComponentType(type) == History.ComponentType.shape) {
                        ShapeComponent sc = ctx.textContain.getShapeByRef(strRef);

                        if (type == HistoryType.shape_create) {
                            if (sc != null)
                                ctx.textContain.undoCreateShape(strRef);
                        } else if (type == HistoryType.shape_delete) {
                            if (data != null)
                                ctx.textContain.undoDeleteShape(data, lastStep.getInt(History.HISTORY_LAYOUT_ID), strRef);
                        } else if (type == HistoryType.shape_action) {
                            if (sc != null && data != null)
                                sc.applyBundle(data, false);
                        }
                    }
                }
            }

            // The step is popped even when nothing was applied, for example a group marker with no
            // type. An exception thrown before this line leaves the step in place and ends the
            // undo quietly.
            ctx.history.undoneLast();

            // Example: startGrouping followed by two actions gives [marker, A, B], with A and B
            // flagged. Undo reverses B, recurses for A, recurses again and pops the marker, whose
            // false flag ends the chain.
            if (keepGoing)
                undo(ctx);
        } catch (Exception ex) {
        }
    }

    /**
     * z_change maps to unspecified; undo handles it before calling here.
     */
    private static History.ComponentType getComponentType(HistoryType type) {
        History.ComponentType ret = History.ComponentType.unspecified;

        switch (type) {
            case bg_action:
                ret = History.ComponentType.bg;
                break;
            case text_create:
            case text_delete:
            case text_action:
                ret = History.ComponentType.text;
                break;
            case shape_create:
            case shape_delete:
            case shape_action:
                ret = History.ComponentType.shape;
                break;
        }

        return ret;
    }

    /**
     * When the top step is a text or shape action equal, by commonFuncs.equalBundles, to the step
     * below it of the same type, the top one is dropped. Without this, one undo would restore the
     * same state twice. Because done is set before the check, one pass removes at most one step.
     */
    private static void forgetDuplicateHistory(History hist) {
        if (hist.getCount() >= 2) {
            boolean done = false;

            while (!done) {
                if (hist.getCount() <= 1) {
                    done = true;
                    break;
                }
                done = true;

                Bundle lastStep = hist.getLast();
                HistoryType lastStepType = (HistoryType) lastStep.getSerializable(History.HISTORY_TYPE);
                if (lastStepType != null && (lastStepType == HistoryType.text_action || lastStepType == HistoryType.shape_action)) {
                    Bundle beforeLastStep = hist.getBeforeLast();
                    HistoryType beforeLastStepType = (HistoryType) beforeLastStep.getSerializable(History.HISTORY_TYPE);

                    if (beforeLastStepType == lastStepType) {
                        // same ignore one
                        if (commonFuncs.equalBundles(lastStep, beforeLastStep)) {
                            hist.undoneLast();
                        }
                    }
                }

            }
        }
    }

    /**
     * When the top two steps are geometry-only actions of the same type on the same reference, the
     * top one is dropped. The step below holds the earlier geometry, so a single undo then reverts
     * both moves. One pass removes at most one step.
     */
    private static void forgetUnnecessaryHistory(History hist) {
        if (hist.getCount() >= 2) { // need at least 2
            boolean done = false;
            int count = 0;

            while (!done) {
                if (hist.getCount() <= 1 || count > 10) {
                    done = true;
                    break;
                }
                done = true;

                Bundle lastStep = hist.getLast();
                String strRef = lastStep.getString(History.HISTORY_REFERENCE);
                HistoryType lastStepType = (HistoryType) lastStep.getSerializable(History.HISTORY_TYPE);

                if (strRef != null && lastStepType != null) {
                    if (lastStep.getBoolean(History.HISTORY_GEOMETRY_ONLY)) {
                        if (lastStepType == HistoryType.shape_action || lastStepType == HistoryType.text_action) {
                            Bundle beforeLastStep = hist.getBeforeLast();
                            if (beforeLastStep.getBoolean(History.HISTORY_GEOMETRY_ONLY)) {
                                String beforeLastStepRef = beforeLastStep.getString(History.HISTORY_REFERENCE);
                                HistoryType beforeLastStepType = (HistoryType) beforeLastStep.getSerializable(History.HISTORY_TYPE);
                                if (strRef.equals(beforeLastStepRef) && lastStepType.equals(beforeLastStepType)) {
                                    hist.undoneLast();

                                    count++;
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
