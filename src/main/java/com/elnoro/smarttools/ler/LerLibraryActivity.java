/*
 * Lists saved Track records, newest first, in a vertical RecyclerView and lets the user open,
 * rename or delete each one. onCreate loads arrData once from the database. The adapter and the
 * swipe callback both read and shrink that same list, so each removal deletes the record, removes
 * it from arrData and notifies the adapter, which keeps positions aligned. The edit button toggles
 * isEditMode and rebinds every row, and onBindViewHolder reads that flag to slide each row's info
 * panel. updateEmptyView runs again after every removal to switch between the list and an empty
 * message.
 */
package com.elnoro.smarttools.ler;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.elnoro.smarttools.NVApplication;
import com.elnoro.smarttools.R;
import com.elnoro.smarttools.ler.models.Track;
import com.elnoro.smarttools.utils.AppManager;
import com.elnoro.smarttools.utils.CustomTypefaceSpan;
import com.elnoro.smarttools.weather_app.Typefaces;
import com.elnoro.smarttools.gps_stamp.utils.UnitConverter;

import java.util.List;
import java.util.Locale;

public class LerLibraryActivity extends AppCompatActivity
{
    /**
     * Rows in display order; adapter positions index straight into this list, so it must only
     * change together with a matching notify call.
     */
    private List<Track>     arrData;
    private LibraryAdapter  adapter;
    /**
     * Reused by onChildDraw on every swipe frame rather than allocated per frame; colors and text
     * size are reset on each draw.
     */
    private Paint           backgroundPaint = new Paint();
    private Paint           textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Read by onBindViewHolder: true slides each row's info panel right, false slides it back.
     */
    private boolean         isEditMode = false;

    /**
     * Attaches a left-swipe-only handler; dragging is refused because the drag flags are zero and
     * onMove returns false.
     */
    private void            initSwipe(final RecyclerView recyclerView) {
        ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Draws only while swiping; dX is the horizontal offset, negative when the row
                // moves left.
                if(actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    View itemView = viewHolder.itemView;
                    float height = (float) itemView.getBottom() - (float) itemView.getTop();
                    float textSize = AppManager.getInstance().spToPx(18);

                    if(dX < 0) {
                        backgroundPaint.setColor(Color.parseColor("#ff3b30"));
                        textPaint.setColor(Color.parseColor("#ffffff"));
                        textPaint.setTextSize(AppManager.getInstance().spToPx(18));

                        // The rectangle spans from the dragged edge back to the row's right edge,
                        // so it grows with the swipe: at dX = -300 on a row whose right edge is
                        // 1080 it covers x 780 to 1080.
                        RectF background = new RectF((float) itemView.getRight() + dX, (float) itemView.getTop(), (float) itemView.getRight(), (float) itemView.getBottom());
                        c.drawRect(background, backgroundPaint);

                        // The label starts a fixed 160 dp left of the right edge however far the
                        // row has moved, so it is revealed as the rectangle widens.
                        float textPos = ((float) itemView.getRight()) - AppManager.getInstance().pxFromDp(160);
                        float halfHeight = height / 2;
                        float halfTextSize = textSize / 2;
                        // The baseline sits half a text size below the row's vertical middle: for
                        // a 200 px row and 54 px text it lands at top + 100 + 27 = top + 127.
                        c.drawText("Swipe to delete", textPos, (float) itemView.getTop() + halfHeight + halfTextSize, textPaint);
                    }
                }

                // Super applies the dX offset to the row itself; without it the row would not
                // follow the finger.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // The position is read once and used to delete the record, drop it from arrData
                // and notify the removal, so list and adapter stay in step.
                int position = viewHolder.getAdapterPosition();
                if(direction == ItemTouchHelper.LEFT) {
                    arrData.get(position).delete();
                    arrData.remove(position);
                    recyclerView.getAdapter().notifyItemRemoved(position);
                    updateEmptyView();
                }
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }
    /**
     * Called at startup and after every removal; an empty list shows the empty message and hides
     * the edit button, since there is nothing to edit.
     */
    private void            updateEmptyView()
    {
        if(arrData.size() == 0)
        {
            findViewById(R.id.libraryEmptyTextView).setVisibility(View.VISIBLE);
            findViewById(R.id.btnEdit).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.libraryEmptyTextView).setVisibility(View.GONE);
            findViewById(R.id.btnEdit).setVisibility(View.VISIBLE);
        }
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ler_activity_library);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LerLibraryActivity.this.finish();
            }
        });

        findViewById(R.id.btnEdit).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An ad request is broadcast on every edit toggle as well as at startup.
                LocalBroadcastManager.getInstance(LerLibraryActivity.this).sendBroadcast(new Intent(NVApplication.SHOW_AD));

                isEditMode = !isEditMode;
                ((ImageView)v).setImageResource(isEditMode ? R.drawable.ler_selector_btn_lib_done : R.drawable.ler_selector_btn_lib_edit);

                // Rebinds every row so each one runs the slide animation for the new mode.
                adapter.notifyDataSetChanged();
            }
        });

        // Loads every Track at once, highest Id first, so newer records appear at the top;
        // afterwards the list only loses items or has names changed in place.
        arrData = new Select().from(Track.class).orderBy("Id DESC").execute();

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter = new LibraryAdapter());
        // Swipe handling is attached after the adapter is set, because the swipe callback reaches
        // the adapter through the RecyclerView.
        initSwipe(recyclerView);

        updateEmptyView();

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
    }

    public class LibraryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        public Context  getContext()    { return LerLibraryActivity.this; }
        /**
         * Holds the row's child views, looked up once per inflated row, so binding does not search
         * the view tree again.
         */
        private class   RegularViewHolder extends RecyclerView.ViewHolder
        {
            View        layInfo;
            ImageView   btnRename;
            ImageView   btnDelete;

            TextView    txtName;
            TextView    txtMaxAltitude;
            TextView    txtTime;

            RegularViewHolder(View itemView)
            {
                super(itemView);
                layInfo = itemView.findViewById(R.id.layInfo);
                btnRename = itemView.findViewById(R.id.btnRename);
                btnDelete = itemView.findViewById(R.id.btnDelete);

                txtName = itemView.findViewById(R.id.txtName);
                txtMaxAltitude = itemView.findViewById(R.id.txtMaxAltitude);
                txtTime = itemView.findViewById(R.id.txtTime);
            }
        }

        @Override public int    getItemCount() { return arrData.size(); }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position)
        {
            // The cast holds because onCreateViewHolder only ever creates RegularViewHolder.
            final RegularViewHolder holder = (RegularViewHolder) viewHolder;
            Track item = arrData.get(position);
            holder.txtName.setText(item.name);

            // The unit letter is shrunk to 0.616 of the size and set in bold: for 123.456 the text
            // is "123.46 M" (length 8), and the spans cover index 7 to 8, just the M.
            if(AppManager.getInstance().isMetric)
            {
                double  maxAltitude = item.maxAltitude;
                String  text = String.format(Locale.US, "%.2f %s", maxAltitude, "M");
                SpannableString spannable = new SpannableString(text);
                spannable.setSpan(new RelativeSizeSpan(0.616f), spannable.length() - 1, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new CustomTypefaceSpan("", Typefaces.get(getContext(), getString(R.string.font_arial_bold))), spannable.length() - 1, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.txtMaxAltitude.setText(spannable);
            }
            else
            {
                // The stored altitude is in meters and is converted here; the suffix is two
                // characters, so the spans start at length - 2, e.g. index 7 to 9 of "328.08 FT".
                double  maxAltitude = UnitConverter.meterToFeet(item.maxAltitude);
                String  text = String.format(Locale.US, "%.2f %s", maxAltitude, "FT");
                SpannableString spannable = new SpannableString(text);
                spannable.setSpan(new RelativeSizeSpan(0.616f), spannable.length() - 2, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new CustomTypefaceSpan("", Typefaces.get(getContext(), getString(R.string.font_arial_bold))), spannable.length() - 2, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.txtMaxAltitude.setText(spannable);
            }

            holder.txtTime.setText(item.timeElapsed);

            // Listeners are reattached on every bind and read the holder's adapter position at
            // click time rather than the bound position, which goes stale after removals.
            holder.btnRename.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A row being removed has no adapter position any more.
                    if(holder.getAdapterPosition() < 0) return;

                    // The Track object is captured here, so the OK handler edits that record even
                    // if rows shift while the dialog is open.
                    final Track track = arrData.get(holder.getAdapterPosition());
                    AlertDialog.Builder builder = new AlertDialog.Builder(LerLibraryActivity.this);

                    final EditText edittext = new EditText(LerLibraryActivity.this);
                    edittext.setText(track.name);
                    builder.setMessage("Edit Name");
                    builder.setView(edittext);

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            track.name = edittext.getText().toString();
                            track.save();

                            // Refreshes the row at the holder's position as of the moment OK is
                            // pressed.
                            notifyItemChanged(holder.getAdapterPosition());
                        }
                    });

                    builder.setNegativeButton("Cancel", null);
                    // Only the two buttons close the dialog; tapping outside does nothing.
                    builder.setCancelable(false);
                    builder.show();

                    // Simulate a tap so the keyboard opens, then put the cursor at the end
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            edittext.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                            edittext.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                            // Puts the cursor at the end of the name as it was when the dialog
                            // opened.
                            edittext.setSelection(track.name.length());
                        }
                    }, 200);
                }
            });

            holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Together with the next check, this skips taps on a row that is mid-removal
                    // or whose position falls outside arrData.
                    if(holder.getAdapterPosition() < 0) return;

                    if(holder.getAdapterPosition() < arrData.size()) {
                        // The database record is deleted before the list entry is removed.
                        arrData.get(holder.getAdapterPosition()).delete();
                        arrData.remove(holder.getAdapterPosition());
                        notifyItemRemoved(holder.getAdapterPosition());
                        updateEmptyView();
                    }
                }
            });

            holder.layInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(holder.getAdapterPosition() < 0) return;

                    if (holder.getAdapterPosition() < arrData.size()) {
                        Track track = arrData.get(holder.getAdapterPosition());
                        Intent intent = new Intent(LerLibraryActivity.this, LerLibItemDetailActivity.class);
                        // The detail screen receives only the Track's database id, under the key
                        // "id".
                        intent.putExtra("id", track.getId());
                        startActivity(intent);
                    }
                }
            });

            if(isEditMode) {
                // Slides the info panel 84 dp right, starting from 0 each time.
                ObjectAnimator moveIn = ObjectAnimator.ofFloat(holder.layInfo, "translationX", 0f, AppManager.getInstance().pxFromDp(84));
                moveIn.start();
            }
            else {
                // Animates the panel's translation from its current x position back to 0.
                ObjectAnimator moveIn = ObjectAnimator.ofFloat(holder.layInfo, "translationX", holder.layInfo.getX(), 0);
                moveIn.start();
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            LayoutInflater  inflater = LayoutInflater.from(parent.getContext());
            // attachToRoot is false because RecyclerView adds the row to the parent itself.
            View            view = inflater.inflate(R.layout.ler_item_library, parent, false);
            return new RegularViewHolder(view);
        }
    }
}
