package com.zenrelix.vault;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenrelix.photodesk.BaseContentFragment;
import com.zenrelix.photodesk.BaseFolderFragment;
import com.zenrelix.photodesk.BaseListFragment;
import com.zenrelix.photodesk.PhotoDeskToolbar;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link GalleryFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class GalleryFragment extends Fragment {
    public FrameLayout toolbarHolder;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment GalleryFragment.
     */
    public static GalleryFragment newInstance() {
        GalleryFragment fragment = new GalleryFragment();
        return fragment;
    }

    public GalleryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.gallery, container, false);

        // Shown on creation; this fragment never hides it again.
        View pb = (ProgressBar) rootView.findViewById(R.id.progressBar);
        if (pb != null) {
            pb.setVisibility(View.VISIBLE);
        }
        setupInitialView(rootView, savedInstanceState);

        toolbarHolder = (FrameLayout)rootView.findViewById(R.id.toolbar_holder);

        // A host other than MainActivity throws ClassCastException here.
        MainActivity mainActivity = (MainActivity)getActivity();
        if (mainActivity != null) {
            PhotoDeskToolbar photoDeskToolbar = mainActivity.getPhotoDesk();
            if (photoDeskToolbar != null) {
                // The pager is still committing this page, so the toolbar goes in right after.
                rootView.post(() -> photoDeskToolbar.inflateToolbar(0));
            }
        }

        return rootView;
    }

    /**
     * Keeps the current folder id from the existing folder fragment, or 0 if there is none, so a
     * mode switch stays on the same folder. setShowFiles is applied to the new fragment after the
     * transaction is submitted.
     */
    private void showFolder(int displayMode, boolean showFiles) {
        long defaultId = 0;
        BaseFolderFragment fragmentFolders = getFolderFragment();
        if (fragmentFolders != null) {
            defaultId = fragmentFolders.getCurrentFolderId();
        }
        BaseListFragment displayFragment = BaseFolderFragment.newListFragment(displayMode, defaultId);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

        transaction.replace(R.id.folderView, displayFragment);
        transaction.commit();
        displayFragment.setShowFiles(showFiles);
    }

    private void setupInitialView(View rootView, Bundle savedInstanceState)
    {
        getActivity().getIntent().getAction();

        // viewType 1 uses display mode 1 with the content pane left visible. Any other value sets
        // hasFolderPanel, uses mode 2 and hides the content pane.
        int viewType = AppPreferences.getInstance().getViewType();
        if (viewType == 1) {
            showFolder(1, false);
        }
        else {
            MainActivity.hasFolderPanel = true;
            showFolder(2, false);
            View mediaDataView = rootView.findViewById(R.id.contentView);
            if (mediaDataView != null) {
                mediaDataView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);

    }

    /**
     * Returns null when detached or when folderView holds nothing; the cast assumes whatever is
     * there is a BaseFolderFragment.
     */
    public BaseFolderFragment getFolderFragment() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return null;
        }
        BaseFolderFragment fragmentFolders = null;
        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm != null) {
            fragmentFolders = (BaseFolderFragment) fm.findFragmentById(R.id.folderView);
        }
        return fragmentFolders;
    }

    /**
     * Returns null when detached or when contentView holds nothing; the cast assumes a
     * BaseContentFragment.
     */
    public BaseContentFragment getContentFragment() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return null;
        }
        BaseContentFragment contentFragment = null;
        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm != null) {
            contentFragment = (BaseContentFragment) fm.findFragmentById(R.id.contentView);
        }
        return contentFragment;
    }
}
