/*
 * Shows a list of recordings in a RecyclerView, where tapping a row toggles it between a compact
 * layout and an options layout that adds delete, rename and a formatted duration. Two public
 * fields steer rendering. selectedRow picks which position gets the options layout through
 * getItemViewType, and playing_position picks which row shows a pause icon instead of a play icon;
 * -99 in either means no row. The adapter does no file work itself: each button packs the row's
 * ID, file name and an action name under "type" into a Bundle and hands it to the
 * ItemTouchListener given at construction.
 */
package alon.MagicDictate.Adapters;

import alon.MagicDictate.Interfaces.ItemTouchListener;
import alon.MagicDictate.Models.RecordedFile;
import alon.MagicDictate.R;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class BottomFragAdapter extends RecyclerView.Adapter<BottomFragAdapter.ViewClass>{

/**
 * The list is held by reference, so changes the owner makes to it show up after a notify call, and
 * getItemCount reads its size live.
 */
ArrayList<RecordedFile> recordedFiles;
/**
 * Filled in by each ViewClass constructor from the item view, so it is null until the first holder
 * is created.
 */
Context context;
public int selectedRow = -99;
public int playing_position = -99;
ItemTouchListener listener;

  public BottomFragAdapter(ArrayList<RecordedFile> recordedFiles, ItemTouchListener listener){
      this.recordedFiles = recordedFiles;
      this.listener = listener;
  }


    /**
     * View type 1 means the options layout and 0 the compact one. onCreateViewHolder inflates by
     * this value, so a row changes layout only when it is rebound after selectedRow changes.
     */
    @Override
    public int getItemViewType(int position) {

        // the selected row is shown with its options layout
        if(position == selectedRow)
        {
            return 1;
        }
        return 0;
    }

    @Override
    public ViewClass onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = null;
        switch (viewType)
        {
            case 0:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_row_recording, null);
                break;
            case 1:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_row_recording_options, null);
                break;
        }
        // Inflating with a null parent drops the layout's root params, so full-width, wrap-content
        // params are set here.
        v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return new ViewClass(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewClass holder, int position) {


        holder.file_name.setText(recordedFiles.get(position).getDisplay_file_name());

        // Tapping the same row again clears the selection, and tapping another row moves it. Only
        // this position is refreshed, and it comes back with the other view type; e.g. with
        // selectedRow at -99, a tap on row 3 sets it to 3 and row 3 is rebound with options.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(selectedRow == position)
                {
                    selectedRow = -99;
                }else
                {
                    selectedRow = position;
                }

                notifyItemChanged(position);

            }
        });



        Log.i("tester123", playing_position+" :: "+position);
        // The icon is chosen on every bind, so a recycled holder doesn't keep another row's pause
        // icon.
        if(playing_position == position)
        {
            holder.mediaButton.setImageResource(R.drawable.mviewer_pause);
        }else
        {
            holder.mediaButton.setImageResource(R.drawable.play_icon);
        }


        // delete, re_name and duration are used only inside this branch, where the holder was
        // inflated from the options layout.
        if(getItemViewType(position) == 1)
        {


            // Delete passes the stored file name under "file", while rename passes the display
            // name under "file_name"; both send a null view.
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("ID", recordedFiles.get(position).getID());
                    bundle.putString("type", "delete");
                    bundle.putString("file", recordedFiles.get(position).getFile_name());
                    listener.itemClick(bundle, null);
                }
            });

            holder.re_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("ID", recordedFiles.get(position).getID());
                    bundle.putString("type", "re_name");
                    bundle.putString("file_name", recordedFiles.get(position).getDisplay_file_name());
                    listener.itemClick(bundle, null);
                }
            });

            String seconds_text;
            String minutes_text;
            // Duration is in milliseconds and integer division truncates. For example, 125999 ms
            // gives 2 minutes and 5 seconds, shown as " 2:05 minutes". Anything under 1000 ms shows
            // "0 second".
            long minutes = (recordedFiles.get(position).getDuration()/1000) / 60;
            long seconds = (recordedFiles.get(position).getDuration()/1000) % 60;
            // Seconds are padded to two digits for the m:ss form, e.g. 5 becomes "05".
            if(seconds <=9)
            {
                seconds_text = "0"+seconds;
            }else
            {
                seconds_text = String.valueOf(seconds);
            }
            if(minutes <=9)
            {
                minutes_text = ""+minutes;
            }else
            {
                minutes_text = String.valueOf(minutes);
            }
            Log.i("tester", minutes+" :: "+seconds);

            if(minutes == 0 && seconds == 0)
            {
                holder.duration.setText("0 second");
            }else
            {
                // Under a minute the unpadded seconds are shown, e.g. 45000 ms gives " 45
                // seconds". A whole number of minutes drops the seconds, e.g. 120000 ms gives " 2
                // minutes".
                if(minutes == 0)
                {
                    holder.duration.setText(" "+seconds+" seconds");
                }else
                {
                    if(seconds == 0)
                    {
                        holder.duration.setText(" "+minutes_text+" minutes");
                    }else
                    {
                        holder.duration.setText(" "+minutes_text+":"+seconds_text+" minutes");
                    }

                }
            }
        }

        // Play/pause carries the adapter position along with the ID and file, and passes the
        // button view itself to the listener.
        holder.mediaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("file", recordedFiles.get(position).getFile_name());
                bundle.putString("type", "play_media");
                bundle.putInt("position", position);
                bundle.putInt("ID", recordedFiles.get(position).getID());
                listener.itemClick(bundle, holder.mediaButton);
            }
        });

        // Transcribe is bound in both layouts and sends the file name and ID.
        holder.transcribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("file", recordedFiles.get(position).getFile_name());
                bundle.putString("type", "transcribe");
                bundle.putInt("ID", recordedFiles.get(position).getID());
                listener.itemClick(bundle, null);
            }
        });

    }

    @Override
    public int getItemCount() {
        return recordedFiles.size();
    }

   /**
    * Looks up every view the row may use. As an inner class, it also writes the adapter's context
    * field.
    */
   class ViewClass extends RecyclerView.ViewHolder {

        TextView file_name;
        ImageView delete;
        ImageView re_name;
        TextView duration;
        ImageView mediaButton;
        Button transcribe;

        public ViewClass(@NonNull View itemView) {
            super(itemView);

            context = itemView.getContext();

            file_name = itemView.findViewById(R.id.file_name);
            mediaButton = itemView.findViewById(R.id.mediaButton);
            transcribe = itemView.findViewById(R.id.transcribe);

            delete = itemView.findViewById(R.id.delete);
            re_name = itemView.findViewById(R.id.re_name);
            duration = itemView.findViewById(R.id.duration);
        }
    }
}
