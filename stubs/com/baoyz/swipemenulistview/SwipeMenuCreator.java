// Stand-in for SwipeMenuCreator of SwipeMenuListView (com.baoyz.swipemenulistview), which no
// registry serves: fills each row's menu when the row is made.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
