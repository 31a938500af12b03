/*
 * Lists transcriptions in a RecyclerView with a tap-to-select scheme: selectedRow chooses which
 * position is inflated with the options layout that adds delete and rename. Delete and rename go
 * to the ItemTouchListener as Bundles tagged by "type". Share and open are handled here by
 * starting activities with the adapter's context, which each ViewClass sets when it is created.
 * The transcribed text travels inside those intents, not as an ID.
 */
package alon.MagicDictate.Adapters;

import alon.MagicDictate.Activities.ViewTranscribeText;
import alon.MagicDictate.Interfaces.ItemTouchListener;
import alon.MagicDictate.Models.TranscribeFile;
import alon.MagicDictate.R;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

public class TranscribedListAdapter extends RecyclerView.Adapter<TranscribedListAdapter.ViewClass>{

    /**
     * Held by reference; getItemCount and each click read from it at the time of use.
     */
    ArrayList<TranscribeFile> transcribeFiles;
    Context context;
    public int selectedRow = -99;
    ItemTouchListener listener;

    public TranscribedListAdapter(ArrayList<TranscribeFile> transcribeFiles, ItemTouchListener listener){
        this.transcribeFiles = transcribeFiles;
        this.listener = listener;
    }


    /**
     * Returns 1 only for selectedRow, so at most one row has the options layout.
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
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_row_transcribed_list, null);
                break;
            case 1:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_row_transcribed_list_options, null);
                break;
        }
        // Needed because inflate was given a null parent, which drops the root's layout params.
        v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return new ViewClass(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewClass holder, int position) {

        holder.file_name.setText(transcribeFiles.get(position).getDisplay_name());

        // Toggling clears or moves the selection, then the whole list is rebound, so the
        // previously selected row also returns to the compact layout. For example, with row 2
        // selected, a tap on row 5 rebinds both 2 and 5.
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
                notifyDataSetChanged();
            }
        });

        // delete and re_name are touched only for the options layout.
        if(getItemViewType(position) == 1)
        {

            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("ID", transcribeFiles.get(position).getID());
                    bundle.putString("type", "delete");
                    bundle.putString("file", transcribeFiles.get(position).getDisplay_name());
                    // Both actions pass the delete view to the listener, including rename.
                    listener.itemClick(bundle, holder.delete);
                }
            });

            holder.re_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("ID", transcribeFiles.get(position).getID());
                    // Rename also sends file_id, which matches the ID of the RecordedFile this
                    // transcription is linked to.
                    bundle.putInt("file_id", transcribeFiles.get(position).getFile_id());
                    bundle.putString("type", "re_name");
                    bundle.putString("file_name", transcribeFiles.get(position).getDisplay_name());
                    listener.itemClick(bundle, holder.delete);
                }
            });

        }


        // Share sends the plain text through the system chooser. It uses the context set by a
        // ViewClass constructor, which has run for any row that is bound.
        holder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, transcribeFiles.get(position).getText());
                intent.setType("text/plain");
                context.startActivity(Intent.createChooser(intent, "Share Text"));
            }
        });

        // Open passes the full text under "data" to ViewTranscribeText.
        holder.open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("data", transcribeFiles.get(position).getText());
                Intent intent = new Intent(context, ViewTranscribeText.class);
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });

    }

    @Override
    public int getItemCount() {
        return transcribeFiles.size();
    }

   /**
    * Inner class, so it can write the adapter's context field.
    */
   class ViewClass extends RecyclerView.ViewHolder{

        TextView file_name;
        Button share;
        Button open;
        ImageView delete;
        ImageView re_name;

        public ViewClass(@NonNull View itemView) {
            super(itemView);

            context = itemView.getContext();

            file_name = itemView.findViewById(R.id.file_name);
            share = itemView.findViewById(R.id.share);
            open = itemView.findViewById(R.id.open);
            delete = itemView.findViewById(R.id.delete);
            re_name = itemView.findViewById(R.id.re_name);

        }
    }
}
