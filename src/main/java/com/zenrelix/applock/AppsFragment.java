/*
 * Hosts the app-lock screen. showProgress shows the spinner and, after one second, runs loadApps.
 * loadApps reads the stored locked packages and starts LoadAppsTask, which queries launcher
 * activities and builds a new AppsAdapter off the UI thread. Only onPostExecute assigns adapter
 * and attaches it, so toolbar and search actions do nothing until the first load ends. The search
 * bar takes the button row's place, its text drives applySearch or resetFilter, and onPause saves
 * the locked packages.
 */
package com.zenrelix.applock;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import app.util2.KeyboardUtils;
import toolbar.ScrollCallback;
import toolbar.ToolbarHelper;
import com.zenrelix.quickreturn.TouchableListView;
import com.zenrelix.vault.CrashLogger;
import com.zenrelix.vault.HelpActivity;
import com.zenrelix.vault.MainActivity;
import com.zenrelix.vault.R;
import com.zenrelix.vault.VaultApp;
import com.zenrelix.wizards.LockTypeSetupActivity;
import com.zenrelix.wizards.SetupActivity;

import java.util.List;
import java.util.Objects;

/**
 * New App Protection screen
 */
public class AppsFragment extends Fragment implements TouchableListView.TouchCallbacks {

    /**
     * Queries launcher activities off the UI thread and publishes the adapter only afterwards, so
     * neither the list nor the toolbar and search see it before its items are built.
     */
    public class LoadAppsTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Each task builds its own adapter. The adapter already shown stays attached until this
         * one replaces it in onPostExecute.
         */
        private final AppsAdapter loaded = new AppsAdapter();

        @Override
        protected Boolean doInBackground(Void... voids) {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // getActivity returns null while the fragment is detached. The task then skips the
            // query but still returns true, so an empty adapter with 0 rows is attached.
            Context activity = getActivity();
            if (activity != null) {
                try {
                    PackageManager pm = activity.getPackageManager();
                    // The result is also kept on the fragment, written from this background
                    // thread.
                    launcherApps = pm.queryIntentActivities(mainIntent, 0);
                    if (launcherApps != null) {
                        // The adapter's items are built here on the background thread while only
                        // this task holds it.
                        loaded.setResolveList(launcherApps);
                    }

                } catch (Exception e) {
                    Log.e("AppsFragment", "LoadApplicationTask err1", e);
                    CrashLogger.recordException(e);
                }
            }
            // Always true, so onPostExecute attaches the adapter even after a failed query.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean) {
                progressBar.setVisibility(View.GONE);
                // The field is set before setAdapter. If attaching throws, toolbar actions still
                // reach this adapter.
                adapter = loaded;
                try {
                    appList.setAdapter(adapter);
                } catch (Exception e) {
                    Log.e("AppsFragment", "LoadApplicationTask err2", e);
                    CrashLogger.recordException(e);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    private ToolbarHelper toolbarHelper;
    private ScrollCallback scrollCallback;
    RelativeLayout searchHolder;
    EditText searchEdit;
    LinearLayout buttonsHolder;
    ListView appList = null;
    /**
     * The last launcher query, written only by LoadAppsTask.
     */
    private List<ResolveInfo> launcherApps = null;
    LoadAppsTask loadTask = null;
    AppsAdapter adapter = null;
    ProgressBar progressBar;
    ImageButton refreshButton;
    ImageButton selectAllButton;
    ImageButton searchButton;
    ImageButton activateButton;
    ImageButton unlockModeButton;
    ImageButton searchBackButton;
    ImageButton searchClearButton;
    /**
     * Set only in showProgress and never cleared in this class, so only the first call schedules a
     * load.
     */
    private boolean loading = false;
    /**
     * Posted on the fragment's view one second after showProgress, so the load runs on the UI
     * thread's queue.
     */
    final Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            loadApps();
        }
    };
    /**
     * One listener for every toolbar button, dispatched by view id.
     */
    View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.button_refresh) {
                // adapter stays null until the first load has built it, so every action checks it.
                if (adapter != null) {
                    adapter.resetFilter();
                }

            } else if (v.getId() == R.id.button_select_all) {
                if (adapter != null) {
                    adapter.selectAll();
                }

            } else if (v.getId() == R.id.button_search) {
                showSearchBar();
            } else if (v.getId() == R.id.button_activate) {
                Intent i = new Intent(getActivity().getApplicationContext(), LockTypeSetupActivity.class);
                startActivity(i);
            } else if (v.getId() == R.id.button_unlock_mode) {
                Intent i = new Intent(getActivity().getApplicationContext(), SetupActivity.class);
                startActivity(i);
            } else if (v.getId() == R.id.button_search_back) {
               hideSearchBar();
            } else if (v.getId() == R.id.button_search_clear) {
                // Clearing already-empty text is skipped, so a bulk mode is left as it is.
                if (searchEdit.getText().length() > 0) {
                    searchEdit.setText("");
                    if (adapter != null) {
                        adapter.resetFilter();
                    }
                }
            }
        }
    };
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // scrollCallback is never assigned, so this always throws
            Objects.requireNonNull(scrollCallback);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    };

    /**
     * Closes search and clears any text, so the list returns to normal mode. searchEdit is then
     * disabled, and handleBackPressed treats that as "search closed".
     */
    private void hideSearchBar() {
        KeyboardUtils.hideKeyboard(getActivity().getApplicationContext(), searchEdit);
        if (searchEdit.getText().length() > 0) {
            searchEdit.setText("");
            if (adapter != null) {
                adapter.resetFilter();
            }
        }
        buttonsHolder.setVisibility(View.VISIBLE);
        searchHolder.setVisibility(View.GONE);
        // The enabled flag doubles as the open state that handleBackPressed reads.
        searchEdit.setEnabled(false);
        searchEdit.setVisibility(View.GONE);
    }

    /**
     * Swaps the button row for the search row and gives the field focus before the keyboard is
     * requested.
     */
    private void showSearchBar() {
        buttonsHolder.setVisibility(View.GONE);
        searchHolder.setVisibility(View.VISIBLE);
        searchEdit.setVisibility(View.VISIBLE);
        searchEdit.setEnabled(true);
        searchEdit.requestFocus();
        KeyboardUtils.showKeyboard(getActivity().getApplicationContext(), searchEdit);
    }


    public AppsFragment() {
        // Required empty public constructor
    }

    /**
     * @return A new instance of AppsFragment.
     */
    public static AppsFragment newInstance() {
        return new AppsFragment();
    }


    /**
     * Needs onCreateView to have run, since progressBar is read here. If getView is null, loading
     * stays true and no load is ever scheduled.
     */
    public void showProgress() {
        if (!loading) {
            loading = true;
            progressBar.setVisibility(View.VISIBLE);
            if (getView() != null) {
                getView().postDelayed(loadRunnable, 1000);
            }
        }
    }

    /**
     * The argument is inverted before it reaches ToolbarHelper. onUp passes false, so the helper
     * gets true; onDown passes true, so it gets false.
     */
    public void setToolbarVisible(boolean visible) {
        toolbarHelper.setVisible(!visible);
    }

    @Override
    public void onUp() {
        setToolbarVisible(false);
    }

    @Override
    public void onDown() {
        setToolbarVisible(true);
    }

    /**
     * Stored packages are loaded first, so classifyApps in the task reads the saved locks.
     */
    private void loadApps() {
        LockedAppList.getInstance().loadPackages();
        loadTask = new LoadAppsTask();
        loadTask.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View scrollView = inflater.inflate(R.layout.apps_fragment_new, container, false);
        appList = scrollView.findViewById(R.id.app_list);
        ((TouchableListView) appList).setCallbacks(this);
        toolbarHelper = new ToolbarHelper();

        progressBar = scrollView.findViewById(R.id.app_progress);
        final LinearLayout buttonsLayout = scrollView.findViewById(R.id.buttons_holder);
        ViewTreeObserver vto = buttonsLayout.getViewTreeObserver();
        // Runs on every layout pass, so the helper always has the button row's current height.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                toolbarHelper.updateHeight(buttonsLayout, buttonsLayout.getHeight());
            }
        });

        final ImageButton helpButton = scrollView.findViewById(R.id.button_help_apps);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MainActivity.instance, HelpActivity.class);
                // The help screen is chosen by passing a layout resource id as an extra.
                i.putExtra("help_id", com.zenrelix.vault.R.layout.help_apps_toolbar_new);
                MainActivity.instance.startActivity(i);
            }
        });

        refreshButton = scrollView.findViewById(R.id.button_refresh);
        refreshButton.setOnClickListener(toolbarClickListener);

        selectAllButton = scrollView.findViewById(R.id.button_select_all);
        selectAllButton.setOnClickListener(toolbarClickListener);

        searchButton = scrollView.findViewById(R.id.button_search);
        searchButton.setOnClickListener(toolbarClickListener);

        activateButton = scrollView.findViewById(R.id.button_activate);
        activateButton.setOnClickListener(toolbarClickListener);

        unlockModeButton = scrollView.findViewById(R.id.button_unlock_mode);
        unlockModeButton.setOnClickListener(toolbarClickListener);

        searchBackButton = scrollView.findViewById(R.id.button_search_back);
        searchBackButton.setOnClickListener(toolbarClickListener);

        searchClearButton = scrollView.findViewById(R.id.button_search_clear);
        searchClearButton.setOnClickListener(toolbarClickListener);

        buttonsHolder = scrollView.findViewById(R.id.buttons_holder);
        searchHolder = scrollView.findViewById(R.id.search_holder);
        searchEdit = scrollView.findViewById(R.id.search_edit);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The text is trimmed, so whitespace-only input resets the filter instead of
                // searching for spaces.
                String searchText = searchEdit.getText().toString().trim();
                if (adapter != null) {
                    if (searchText.length() > 0) {
                        adapter.applySearch(searchText);
                    } else {
                        adapter.resetFilter();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        searchEdit.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter only hides the keyboard. It returns false, so the key event is still
                // passed on.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    KeyboardUtils.hideKeyboard(VaultApp.getInstance(), searchEdit);
                    return false;
                }
                return false;
            }
        });

        return scrollView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the locks each time the screen pauses, so toggles made since the load are stored.
        LockedAppList.getInstance().savePackages();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns false when it used the back press to close search, and true when the caller should
     * handle it.
     */
    public boolean handleBackPressed() {
        if (searchEdit.isEnabled()) {
            hideSearchBar();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Null until the first LoadAppsTask finishes.
     */
    public AppsAdapter getAdapter() {
        return adapter;
    }
}
