/*
 * Feeds a list view with the genres that sit directly under one parent id, picked from a full
 * genre list each time the parent changes. filterAndSetGenres records the new parent.
 * rebuildVisibleGenres then refills the adapter's own list from the given one, and getView binds
 * each entry to a GenreItem row. For non-VOD content under some virtual parent ids, the rebuild
 * first rewrites the ids of certain genres in place and only then filters.
 */
package com.caltaren.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.container.genres.GenreItem;
import com.caltaren.app.task.genres.TaskGetTtkGenres;
import com.iptvhub.app.R;

import java.util.LinkedList;
import java.util.List;

/**
 * Адаптер списка жанров VOD
 */

public class VodGenresAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Holds only the children of parentGenreId. It is refilled on each rebuild and handed out
     * as-is by getGenres, not as a copy.
     */
    private List<ContentService.ContentGenre> genres = new LinkedList<>();
    private JsonService.ContentType contentType;
    /**
     * Starts at -1, so a first filterAndSetGenres call with -1 changes nothing and leaves the list
     * empty.
     */
    private long parentGenreId = -1;

    public VodGenresAdapter(Context context, JsonService.ContentType type){
        inflater = LayoutInflater.from(context);
        contentType = type;
    }

    //копирует жанры с нужным родителем из переданного списка в список адаптера
    private void rebuildVisibleGenres(List<ContentService.ContentGenre> genres)
    {
        this.genres.clear();

        // The plain filter runs when the parent id is positive, when its first virtual part is 0,
        // or for VOD content. Only in the other cases are ids remapped before filtering.
        if(parentGenreId > 0 || TaskGetTtkGenres.get1stPartVirtualId(parentGenreId) == 0 ||
                contentType == JsonService.ContentType.VOD)
        {
            for (ContentService.ContentGenre genre : genres) {
                // Exact match only: with parentGenreId 5, a genre whose parentID is 5 is kept,
                // while one under 7 or any grandchild of 5 is dropped.
                if (genre.parentID == parentGenreId) {
                    this.genres.add(genre);
                }
            }
        }
        else
        {
            int virtualId = TaskGetTtkGenres.get1stPartVirtualId(parentGenreId);
            for (ContentService.ContentGenre genre : genres) {

                // Only genres with a negative parentID whose first virtual part is positive are
                // rewritten. Their children, parent and own ids keep each value's second part and
                // take the first part of the current parent. These writes change the genre objects
                // in the caller's list, so later rebuilds see the remapped ids.
                if(genre.parentID < 0 && TaskGetTtkGenres.get1stPartVirtualId(genre.parentID) > 0)
                {
                    //переносим виртуальные id жанра и его детей под первую часть id текущего родителя
                    for(int i = 0; genre.childrenIDs != null && i < genre.childrenIDs.size(); i++)
                    {
                        genre.childrenIDs.set(i, TaskGetTtkGenres.makeVirtualId(virtualId,
                                TaskGetTtkGenres.get2ndPartVirtualId(genre.childrenIDs.get(i))));
                    }
                    genre.parentID = TaskGetTtkGenres.makeVirtualId(virtualId,
                            TaskGetTtkGenres.get2ndPartVirtualId(genre.parentID));
                    genre.id = TaskGetTtkGenres.makeVirtualId(virtualId,
                            TaskGetTtkGenres.get2ndPartVirtualId(genre.id));
                }
                // Remapped genres are tested after the rewrite, so they pass when their new
                // parentID equals parentGenreId.
                if (genre.parentID == parentGenreId) {
                    this.genres.add(genre);
                }
            }
        }
    }

    public void filterAndSetGenres(List<ContentService.ContentGenre> genres, long parentId) {

        // The same parent id skips the rebuild entirely, even if the passed list differs from the
        // one used before.
        if (parentGenreId == parentId)
            return;
        parentGenreId = parentId;

        rebuildVisibleGenres(genres);

        notifyDataSetChanged();
    }

    public void notifyListFocusChanged(boolean listHasFocus)
    {
    }

    @Override
    public int getCount() {
        return genres.size();
    }

    @Override
    public ContentService.ContentGenre getItem(int position) {
        return genres.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the genre ids, which after remapping are the rewritten virtual ids.
        return genres.get(position).id;
    }

    public List<ContentService.ContentGenre> getGenres() {
        return genres;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_vod_genre, parent, false);
        }

        // The cast needs the root view of item_vod_genre to be a GenreItem.
        GenreItem genreItem = (GenreItem) convertView;

        ContentService.ContentGenre genre = getItem(position);
        genreItem.setGenre(genre);

        return convertView;
    }

    public long getParentGenreId() {
        return parentGenreId;
    }
}
