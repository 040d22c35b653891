/*
 * Base fragment that inflates the subclass layout and sets itself as the touch listener on the
 * root view. It calls initViews then initData once the host activity is created. getViewById
 * searches the inflated root and returns null when no view exists yet.
 */
package com.elrobex.nightmode.bluelightfilter;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment implements View.OnTouchListener{

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        // Because onTouch always returns true, touches on the root are consumed and do not pass to
        // views behind the fragment.
        view.setOnTouchListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated comes after onCreateView, so getViewById can find views in these
        // methods.
        initViews();
        initData();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    public abstract int getLayoutId();

    public abstract void initViews();

    public abstract void initData();

    protected final View getViewById(int id){
        return getView() != null ? getView().findViewById(id):null;
    }



    @Override
    public void onPause() {
        super.onPause();
    }
}
