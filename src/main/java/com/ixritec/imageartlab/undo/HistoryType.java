/*
 * Kinds of undo step: object actions, creations, deletions, background changes and z-order
 * changes.
 */
package com.ixritec.imageartlab.undo;

public enum HistoryType {
    text_action, text_create, text_delete,
    shape_action, shape_create, shape_delete,
    bg_action, z_change
}
