/*
 * Shows a manga's comments in a list that loads older pages as the user scrolls down, and lets the
 * user post a new one. Each background task first saves what the server returns, then rebuilds or
 * extends the list from the local store, so stored comments still show when a request fails. The
 * first load creates the adapter; the older-page load and the posting task both use that adapter
 * and read its last or first position. A loading flag keeps only one older-page request running at
 * a time.
 */
package com.dorvobex.android.manga.extra;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.dorvobex.R;
import com.dorvobex.model.Comment;
import com.dorvobex.model.Manga;
import com.dorvobex.service.CommentService;

import java.util.List;

public class MangaExtraFragment extends Fragment {

    private CommentService commentService;
    private Manga manga;

    private AlertDialog commentDialog;
    private LinearLayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;

    private CommentRecyclerViewAdapter mAdapter;
    private RelativeLayout loadAnimation;

    /**
     * Set when an older-page load starts and cleared when it finishes, so scrolling during a load
     * starts no second request.
     */
    private boolean loading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        return inflater.inflate(R.layout.chapters_list_comments, container, false);
    }

    @Override
    public void onViewCreated(View parentView, Bundle savedInstanceState) {

        super.onViewCreated(parentView, savedInstanceState);

        mRecyclerView = (RecyclerView) getActivity().findViewById(R.id.my_recycler_view);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        commentService = new CommentService(getActivity().getBaseContext());
        manga = (Manga) getArguments().getSerializable("manga");

        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // Only downward scrolls can trigger loading older comments.
                if(dy > 0) {

                    int visibleItemCount = mLayoutManager.getChildCount();
                    int totalItemCount = mLayoutManager.getItemCount();
                    int pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                    // Triggers once the last item is on screen, for example 4 visible items from
                    // position 6 out of 10 total gives 10 >= 10.
                    if (!loading && (visibleItemCount + pastVisiblesItems) >= totalItemCount) {

                        loading = true;
                        FetchOldCommentsTask oldCommentsTask = new FetchOldCommentsTask();
                        // The number of the last shown comment tells the server where the older
                        // page starts.
                        oldCommentsTask.execute(mAdapter.getComment(mAdapter.getItemCount() - 1).getNumber());
                    }
                }
            }
        });

        loadAnimation = (RelativeLayout) getActivity().findViewById(R.id.load_animation);
        loadAnimation.setVisibility(View.GONE);

        FetchCommentsTask commentsTask = new FetchCommentsTask();
        // 0 is passed as the starting number for the first fetch of new comments.
        commentsTask.execute(0);

        FloatingActionButton commentActionButton = (FloatingActionButton) getActivity().findViewById(R.id.comment_button);
        commentActionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                final EditText editText = new EditText(getActivity());
                editText.setHint("Write a comment...");
                InputFilter[] filters = new InputFilter[1];
                // Caps a comment at 500 characters.
                filters[0] = new InputFilter.LengthFilter(500);
                editText.setFilters(filters);

                commentDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.comment))
                        .setView(editText,30,0,30,0)
                        .setPositiveButton(getString(R.string.send), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) { }
                        }).show();


                // The positive button's listener is replaced after show(), so a tap no longer
                // closes the dialog by default; it closes only when the comment is posted.
                Button button = commentDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        try {

                            // At least two characters must remain after trimming spaces; shorter
                            // input leaves the dialog open and sends nothing.
                            if (editText.getText() != null && editText.getText().toString().trim().length() > 1) {

                                Comment comment = new Comment();
                                comment.setText(editText.getText().toString());
                                comment.setMangaId(manga.getIdManga());
                                // The author name comes from preferences, with "Anonymous" when
                                // none is set.
                                comment.setAuthor(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("prefSetAuthorName", "Anonymous"));

                                InsertCommentTask insertCommentTask = new InsertCommentTask();
                                insertCommentTask.execute(comment);
                            }

                        } catch (Exception ex) {

                            ex.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    private class FetchCommentsTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... number) {

            try {

                List<Comment> comments = commentService.fetchNewCommentsJSON(manga.getIdManga(), number[0]);
                commentService.saveComments(comments);

            } catch (Exception e) {

                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {

            super.onPostExecute(nothing);

            // The first page reads 10 stored comments, with Integer.MAX_VALUE in the slot that the
            // older-page load fills with the last shown number.
            List<Comment> comments = commentService.getCommentsByMangaId(manga.getIdManga(), Integer.MAX_VALUE, 10);
            // A new adapter replaces any earlier one, so the list starts over from the stored
            // comments.
            mAdapter = new CommentRecyclerViewAdapter(comments);
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    private class FetchOldCommentsTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            loadAnimation.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Integer... number) {

            try {

                List<Comment> comments = commentService.fetchOldCommentsJSON(manga.getIdManga(), number[0]);
                commentService.saveComments(comments);

            } catch (Exception e) {

                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {

            super.onPostExecute(nothing);

            // Reads the next 10 stored comments after the last one shown, using the same number
            // that was sent to the server.
            List<Comment> oldComments = commentService.getCommentsByMangaId(manga.getIdManga(), mAdapter.getComment(mAdapter.getItemCount() - 1).getNumber(), 10);

            if (oldComments != null) {

                mAdapter.getComments().addAll(oldComments);
                mAdapter.notifyDataSetChanged();
            }

            loadAnimation.setVisibility(View.GONE);
            // Cleared only after the list is extended, so the next scroll to the end asks for the
            // page after these.
            loading = false;
        }
    }

    private class InsertCommentTask extends AsyncTask<Comment, Comment, Comment> {

        /**
         * Reset at the start of each run and set when posting or saving throws.
         */
        boolean error;

        @Override
        protected Comment doInBackground(Comment... comments) {

            Comment comment = null;
            error = false;
            try {

                comment = commentService.insertCommentJSON(comments[0]);
                commentService.saveComment(comment);

            } catch (Exception e) {

                error = true;
                e.printStackTrace();
            }

            return comment;
        }

        @Override
        protected void onPostExecute(Comment comment) {

            super.onPostExecute(comment);
            if (commentService != null && !error) {

                // The returned comment goes at the top of the list, at position 0.
                mAdapter.addItem(comment, 0);
                mAdapter.notifyDataSetChanged();
                // The comment dialog closes only on success; on failure it stays open with the
                // text so the user can send it again.
                commentDialog.dismiss();

            } else {

                // Shown on failure while the comment dialog stays open beneath it.
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.error_title))
                        .setMessage(getString(R.string.comment_fail))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            }
        }
    }
}
