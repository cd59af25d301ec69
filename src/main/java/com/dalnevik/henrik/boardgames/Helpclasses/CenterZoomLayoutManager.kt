package com.dalnevik.henrik.boardgames.Helpclasses

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

// The layout manager of the avatar picker (no zooming on the stand-in RecyclerView)
class CenterZoomLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean) :
    LinearLayoutManager(context, orientation, reverseLayout)
