package de.fentaro.gwx5.adapter.typed.details;

import de.fentaro.gwx5.adapter.control.Control;

import java.util.List;

/**
 * Class to find blocks of consecutive controls that need a frame
 * and to calculate the item types of these blocks
 */
public class ControlBlock {

    /**
     * Works on the caller's list itself; item types are written into its controls.
     */
    private List<Control> controls;
    private int startPos;

    public ControlBlock(List<Control> controls) {
        this.controls = controls;
        startPos = 0;
    }

    /**
     * do the calculation to determine the item type of this block
     */
    public void calculateItemTypes() {
        int maxPos = controls.size() - 1;
        // Each pass finds the next run of consecutive controls that need a frame, types it, and
        // continues after it. Once no framed control remains, findFirst returns size and the range
        // is empty, which ends the loop.
        while (startPos <= maxPos) {
            int firstPos = findFirst(startPos);
            int lastPos = findLast(firstPos);
            calculateItemTypes(firstPos, lastPos);
            startPos = lastPos + 1;
        }
    }

    private int findFirst(int startPos) {
        int pos = startPos;
        while (pos < controls.size() && !controls.get(pos).needFrame()) {
            pos ++;
        }
        return pos;
    }

    /**
     * Returns the index of the last framed control in the run starting at startPos. If startPos
     * itself needs no frame or equals size, it returns startPos - 1.
     */
    private int findLast(int startPos) {
        int pos = startPos;
        while (pos < controls.size()) {
            Control control = controls.get(pos);
            if (!control.needFrame()) {
                return pos - 1;
            }
            pos ++;
        }
        return pos - 1;
    }

    /**
     * Calculate the item type inside the block
     * single position: 1 <br>
     * first position: 2 <br>
     * middle positions: 3 <br>
     * last position: 4 <br>
     * @param firstPos the first pos of the block
     * @param lastPos last pos of the block
     */
    private void calculateItemTypes(int firstPos, int lastPos) {
        // An empty range means no framed control was found.
        if (lastPos < firstPos) return;

        if (firstPos == lastPos) {
            controls.get(firstPos).setItemType(1);
        }
        else {
            controls.get(firstPos).setItemType(2);
            for (int i = firstPos + 1; i < lastPos; i ++) {
                controls.get(i).setItemType(3);
            }
            controls.get(lastPos).setItemType(4);
            startPos = controls.size() + 1;
        }
    }
}
