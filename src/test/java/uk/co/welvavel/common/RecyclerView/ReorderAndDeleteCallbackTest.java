/*
 * Drives a ReorderAndDeleteCallback by hand against a real RecyclerView whose adapter has a fixed
 * header over three rows. The checks cover the movement flags given for each row, the highlight
 * while a row is held and cleared after, a move onto the header that is refused, and swipes that
 * delete rows until the adapter forbids more. The callback calls back into the adapter for every
 * move and dismissal and reads its canItemMove and canItemDismiss rules.
 */
package uk.co.welvavel.common.RecyclerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import uk.co.welvavel.common.cells.LabelAndImageCell;
import uk.co.welvavel.pm_android.BrawTheme;

@RunWith(RobolectricTestRunner.class)
public class ReorderAndDeleteCallbackTest {

    /** A header row that stays put over rows that move and go, as the edit screens have. */
    static class RowsAdapter extends RecyclerView.Adapter<GenericViewHolder>
            implements ReorderAndDeleteCallback.ItemTouchHelperAdapter {
        /**
         * Position 0 is the header. Moves and dismissals change this list in place, and the test
         * reads it back.
         */
        final List<String> rows = new ArrayList<>(Arrays.asList("HEADER", "A", "B", "C"));

        @Override public GenericViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new GenericViewHolder(new LabelAndImageCell(BrawTheme.getInstance(), parent.getContext()));
        }
        @Override public void onBindViewHolder(GenericViewHolder holder, int position) {
            ((LabelAndImageCell) holder.itemView).setTitle(rows.get(position));
        }
        @Override public int getItemCount() { return rows.size(); }
        @Override public void onItemMove(int from, int to) {
            // Removing and then adding at the target shifts the rows between. Moving A from 1 to 2
            // turns HEADER, A, B, C into HEADER, B, A, C.
            rows.add(to, rows.remove(from));
            notifyItemMoved(from, to);
        }
        @Override public void onItemDismiss(int position) {
            rows.remove(position);
            notifyItemRemoved(position);
        }
        @Override public boolean canItemMove(int position) { return position > 0; }
        /**
         * The header is never dismissed, and neither is the last row under it, since dismissal
         * needs more than two entries.
         */
        @Override public boolean canItemDismiss(int position) { return position > 0 && rows.size() > 2; }
    }

    @Test
    public void movesAndDismissesRowsAsTheAdapterAllowsAndHighlightsTheHeldRow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RowsAdapter adapter = new RowsAdapter();
        RecyclerView rv = new RecyclerView(activity);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        rv.setAdapter(adapter);
        activity.setContentView(rv);
        // Running the looper lays out the rows, so view holders exist for positions 0 to 3.
        shadowOf(Looper.getMainLooper()).idle();

        ReorderAndDeleteCallback callback = new ReorderAndDeleteCallback(activity, adapter);
        RecyclerView.ViewHolder header = rv.findViewHolderForAdapterPosition(0);
        RecyclerView.ViewHolder a = rv.findViewHolderForAdapterPosition(1);
        RecyclerView.ViewHolder b = rv.findViewHolderForAdapterPosition(2);
        assertFalse(callback.isLongPressDragEnabled());
        // Zero flags: the header can neither be dragged nor swiped.
        assertEquals(0, callback.getMovementFlags(rv, header));
        int flags = callback.getMovementFlags(rv, a);
        // Movement flags keep the drag directions in bits 16 to 23 and the swipe directions in
        // bits 8 to 15, so a shift and a mask read each set.
        assertEquals(ItemTouchHelper.UP | ItemTouchHelper.DOWN, flags >> 16 & 0xff);
        assertEquals(ItemTouchHelper.START | ItemTouchHelper.END, flags >> 8 & 0xff);

        // Held: the cell is highlighted; let go: cleared.
        callback.onSelectedChanged(a, ItemTouchHelper.ACTION_STATE_DRAG);
        // A held row gets an opaque light grey; clearView later leaves a colour of 0, fully
        // transparent.
        assertEquals(0xffcccccc, ((ColorDrawable) a.itemView.getBackground()).getColor());
        assertFalse(callback.onMove(rv, a, header));   // the header is no place to drop on
        assertTrue(callback.onMove(rv, a, b));
        // The move of A onto B swapped them in the list.
        assertEquals(Arrays.asList("HEADER", "B", "A", "C"), adapter.rows);
        callback.clearView(rv, a);
        assertEquals(0, ((ColorDrawable) a.itemView.getBackground()).getColor());

        shadowOf(Looper.getMainLooper()).idle();
        // Position 1 now holds B, so the swipe to the start removes B. The second swipe, to the
        // end, removes C at position 2.
        callback.onSwiped(rv.findViewHolderForAdapterPosition(1), ItemTouchHelper.START);
        assertEquals(Arrays.asList("HEADER", "A", "C"), adapter.rows);
        shadowOf(Looper.getMainLooper()).idle();
        callback.onSwiped(rv.findViewHolderForAdapterPosition(2), ItemTouchHelper.END);
        assertEquals(Arrays.asList("HEADER", "A"), adapter.rows);
        shadowOf(Looper.getMainLooper()).idle();
        // Only HEADER and A remain, so the adapter refuses to dismiss A and its swipe bits are
        // zero.
        assertEquals(0, callback.getMovementFlags(rv, rv.findViewHolderForAdapterPosition(1)) >> 8 & 0xff);
    }
}
