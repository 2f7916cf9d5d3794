/*
 * Shows the saved trips, newest first, in a vertical list that the user can browse, rename and
 * delete. onCreate loads every Trip row into arrData once. The adapter and the swipe callback then
 * read and change that same list, so adapter positions always index straight into it. Swiping a
 * row left deletes the trip from the database and the list, the edit icon renames it through a
 * dialog, and tapping a row opens the detail screen with the trip id. updateEmptyView shows or
 * hides the empty-state label from the list size, and an ad request is broadcast on create and on
 * back.
 */
package com.elnoro.smarttools.speedometer;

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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.elnoro.smarttools.NVApplication;
import com.elnoro.smarttools.R;
import com.elnoro.smarttools.utils.AppManager;
import com.elnoro.smarttools.utils.CustomTypefaceSpan;
import com.elnoro.smarttools.weather_app.Typefaces;
import com.elnoro.smarttools.gps_stamp.utils.UnitConverter;

import java.util.List;
import java.util.Locale;

public class SMLibraryActivity extends AppCompatActivity {
    /**
     * These paints are created once and reused on every swipe frame, so onChildDraw allocates no
     * Paint objects.
     */
    private Paint backgroundPaint = new Paint();
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Set in onCreate and shared by the adapter and swipe callback; any removal must happen here
     * as well as in the database so adapter positions stay valid.
     */
    private List<Trip> arrData;

    private void initSwipe(RecyclerView recyclerView) {
        // Drag flags of 0 turn off reordering (onMove returns false), and only a left swipe is
        // enabled.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                int position = viewHolder.getAdapterPosition();
                if (direction == ItemTouchHelper.LEFT) {
                    // The database row is deleted through the object still in the list, then the
                    // list entry is removed, then the adapter is notified, so getItemCount already
                    // reflects the removal when the adapter reacts.
                    arrData.get(position).delete();
                    arrData.remove(position);
                    recyclerView.getAdapter().notifyItemRemoved(position);
                    // After the last row is swiped away the size is 0, so the empty label becomes
                    // visible.
                    updateEmptyView();
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    View itemView = viewHolder.itemView;
                    float height = (float) itemView.getBottom() - (float) itemView.getTop();
                    float textSize = AppManager.getInstance().spToPx(18);

                    // A negative dX means the row has moved left, and the red rectangle spans from
                    // the shifted edge to the right edge; for example, with right 1080 and dX -300
                    // it covers x 780 to 1080, growing as the swipe proceeds.
                    if (dX < 0) {
                        backgroundPaint.setColor(Color.parseColor("#ff3b30"));
                        RectF background = new RectF((float) itemView.getRight() + dX, (float) itemView.getTop(), (float) itemView.getRight(), (float) itemView.getBottom());
                        textPaint.setColor(Color.parseColor("#ffffff"));
                        textPaint.setTextSize(AppManager.getInstance().spToPx(18));
                        c.drawRect(background, backgroundPaint);
                        // The label sits at a fixed x, 160dp in from the right edge, whatever dX
                        // is. Its baseline is the row's vertical centre plus half the text size,
                        // which roughly centres the text vertically.
                        c.drawText("Swipe to delete", itemView.getRight() - AppManager.getInstance().pxFromDp(160), itemView.getTop() + height / 2f + textSize / 2f, textPaint);
                    }
                }
                // The superclass call applies the swipe translation to the row itself; without it
                // the row would not move under the finger.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    public class LibraryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.item_library, parent, false);
            return new RegularViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            RegularViewHolder regularViewHolder = (RegularViewHolder) holder;

            final Trip trip = arrData.get(position);
            regularViewHolder.txtName.setText(trip.name);

            if (AppManager.getInstance().isMetric) {
                // The distance has two decimals and the unit appended, so the last two characters
                // are always "km"; for example, 12.3456 becomes "12.35km" and the smaller Arial
                // span covers characters 5 to 7.
                double d = UnitConverter.meterToKm(trip.distanceInMeters);
                SpannableString spannableString = new SpannableString(String.format(Locale.US, "%.2f%s", d, "km"));
                spannableString.setSpan(new RelativeSizeSpan(0.875f), spannableString.length() - 2, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new CustomTypefaceSpan("", Typefaces.get(getContext(), getString(R.string.font_arial))), spannableString.length() - 2, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                regularViewHolder.txtDistance.setText(spannableString);
            } else {
                double d = UnitConverter.meterToMiles(trip.distanceInMeters);
                // "mil" is three characters, so this branch styles the last three rather than the
                // last two.
                SpannableString spannableString = new SpannableString(String.format(Locale.US, "%.2f%s", d, "mil"));
                spannableString.setSpan(new RelativeSizeSpan(0.875f), spannableString.length() - 3, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new CustomTypefaceSpan("", Typefaces.get(getContext(), getString(R.string.font_arial))), spannableString.length() - 3, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                regularViewHolder.txtDistance.setText(spannableString);
            }

            // timeElapsed is split on ":" and must have at least two fields. The fixed span
            // indices match only two-character fields: "01" and "05" give "01h 05min", where index
            // 2 is "h" and indices 6 to 9 are "min".
            String[] comps = trip.timeElapsed.split(":");
            SpannableString spannableString = new SpannableString(String.format(Locale.US, "%sh %smin", comps[0], comps[1]));
            spannableString.setSpan(new RelativeSizeSpan(0.75f), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new CustomTypefaceSpan("", Typefaces.get(getContext(), getString(R.string.font_arial))), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new RelativeSizeSpan(0.75f), 6, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new CustomTypefaceSpan("", Typefaces.get(getContext(), getString(R.string.font_arial))), 6, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            regularViewHolder.txtTime.setText(spannableString);

            regularViewHolder.btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The trip is looked up by the holder's current adapter position, not the
                    // bound position, because earlier deletions can shift rows after binding.
                    final Trip trip = arrData.get(holder.getAdapterPosition());
                    AlertDialog.Builder builder = new AlertDialog.Builder(SMLibraryActivity.this);

                    final EditText nameEditText = new EditText(SMLibraryActivity.this);
                    nameEditText.setText(trip.name);
                    builder.setMessage("Edit Name");
                    builder.setView(nameEditText);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // This trip is the one captured when the dialog opened. The rename is
                            // saved to the database, and notifyDataSetChanged rebinds every row so
                            // the new name appears.
                            trip.name = nameEditText.getText().toString();
                            trip.save();

                            notifyDataSetChanged();
                        }
                    });
                    builder.setNegativeButton("Cancel", null);

                    // The dialog cannot be dismissed from outside, so it closes only through OK or
                    // Cancel.
                    builder.setCancelable(false);

                    builder.show();
                    // 200 ms after the dialog is shown, a synthetic down/up touch at (0,0) is sent
                    // to the field.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            nameEditText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                            nameEditText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));

                            // trip.name still holds the text the field started with, so this puts
                            // the cursor after the old name.
                            nameEditText.setSelection(trip.name.length());
                        }
                    }, 200);
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Trip trip = arrData.get(holder.getAdapterPosition());
                    Intent intent = new Intent(SMLibraryActivity.this, SMLibItemDetailActivity.class);
                    // The detail activity receives the trip's database id under the "id" extra.
                    intent.putExtra("id", trip.getId());
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return arrData.size();
        }

        private class RegularViewHolder extends RecyclerView.ViewHolder {
            ImageView btnEdit;

            TextView txtName;
            TextView txtDistance;
            TextView txtTime;

            RegularViewHolder(View itemView) {
                super(itemView);

                btnEdit = itemView.findViewById(R.id.btnEdit);

                txtName = itemView.findViewById(R.id.txtName);
                txtDistance = itemView.findViewById(R.id.txtDistance);
                txtTime = itemView.findViewById(R.id.txtTime);
            }
        }

        /**
         * Lets the adapter pass the enclosing activity as the Context for Typefaces.get.
         */
        public Context getContext() {
            return SMLibraryActivity.this;
        }
    }

    private void updateEmptyView() {
        // GONE, not INVISIBLE, so the hidden label takes no layout space when the list has rows.
        if (arrData.size() == 0)
            findViewById(R.id.libraryEmptyTextView).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.libraryEmptyTextView).setVisibility(View.GONE);

    }

    @Override
    public void onBackPressed() {
        // The ad request is broadcast after the default back handling.
        super.onBackPressed();
        //request an ad to be shown
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sm_activity_library);
        //request an ad to be shown
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.SHOW_AD));

        //back button
        findViewById(R.id.btnBack).setOnClickListener((View v) -> {
            // The on-screen back button goes through onBackPressed, so it also sends the ad
            // broadcast.
            onBackPressed();
        });

        // Descending Id orders the newest trips first. The list is queried only here, so it is not
        // reloaded when the activity resumes.
        arrData = new Select().from(Trip.class).orderBy("Id DESC").execute();

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        LibraryAdapter adapter = new LibraryAdapter();
        recyclerView.setAdapter(adapter);

        // The swipe handler is attached after the adapter is set, and its callbacks call
        // getAdapter on this RecyclerView.
        initSwipe(recyclerView);

        // Sets the initial empty-label state for the loaded list, for example visible when no
        // trips are saved.
        updateEmptyView();
    }
}
