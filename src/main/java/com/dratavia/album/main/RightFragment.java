/*
 * Supplies the right-side home layout resource to BaseFragment and overrides nothing else.
 */
package com.dratavia.album.main;

import com.dratavia.album.R;
import com.dratavia.album.base.BaseFragment;

public class RightFragment extends BaseFragment {

    @Override
    public int doGetContentViewId() {
        return R.layout.layout_album_home_right;
    }
}
