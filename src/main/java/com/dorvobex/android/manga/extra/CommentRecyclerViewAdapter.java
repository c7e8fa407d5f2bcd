package com.dorvobex.android.manga.extra;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvobex.R;
import com.dorvobex.model.Comment;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Holds the caller's list itself. getComments hands the same list out, and MangaExtraFragment
 * appends to it directly before notifying.
 */
public class CommentRecyclerViewAdapter extends RecyclerView.Adapter<CommentRecyclerViewAdapter.DataObjectHolder> {

    private List<Comment> mDataset;
    private SimpleDateFormat dateFormat;

    public static class DataObjectHolder extends RecyclerView.ViewHolder {

        TextView authorFirstLetter;
        TextView author;
        TextView dateTime;
        TextView commentText;

        public DataObjectHolder(View itemView) {

            super(itemView);

            authorFirstLetter = (TextView) itemView.findViewById(R.id.author_comment_letter);
            author = (TextView) itemView.findViewById(R.id.author);
            dateTime = (TextView) itemView.findViewById(R.id.datetime);
            commentText = (TextView) itemView.findViewById(R.id.comment_text);
        }
    }

    public CommentRecyclerViewAdapter(List<Comment> myDataset) {

        mDataset = myDataset;
        // "HH" is the hour of the day, so a comment posted at 14:05 shows "14:05".
        dateFormat = new SimpleDateFormat("HH:mm dd/MM/yyyy");
    }

    // Create new views (invoked by the layout manager)
    @Override
    public CommentRecyclerViewAdapter.DataObjectHolder onCreateViewHolder(ViewGroup parent,
                                                                          int viewType) {

        // create a new view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.chapters_comment, parent, false);
        DataObjectHolder dataObjectHolder = new DataObjectHolder(view);
        return dataObjectHolder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(DataObjectHolder holder, int position) {

        // The first character of the author, upper-cased; an empty author shows no letter.
        holder.authorFirstLetter.setText(mDataset.get(position).getAuthor().isEmpty() ? "" : mDataset.get(position).getAuthor().substring(0, 1).toUpperCase());
        holder.author.setText(mDataset.get(position).getAuthor());
        holder.dateTime.setText(dateFormat.format(mDataset.get(position).getDatetime()));
        holder.commentText.setText(mDataset.get(position).getText());
    }

    /* get all comments */
    public List<Comment> getComments() {

        return mDataset;
    }

    /* get one comment */
    public Comment getComment(int index) {

        return mDataset.get(index);
    }

    /**
     * The index must lie between 0 and the list size. Only that position is notified as inserted.
     */
    public void addItem(Comment dataObj, int index) {

        mDataset.add(index, dataObj);
        notifyItemInserted(index);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {

        return mDataset.size();
    }
}
