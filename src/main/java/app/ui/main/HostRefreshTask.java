package app.ui.main;

/*
HostRefreshTask is associated with a MainFragment.
Toggles the heart preview.
 */
class HostRefreshTask implements Runnable {
    /**
     * The fragment stays strongly referenced for as long as this task is queued.
     */
    final MainFragment mainFragment;


    HostRefreshTask(MainFragment mainFragment) {
        this.mainFragment = mainFragment;
    }

    @Override
    public void run() {
        mainFragment.toggleHeartsPreview(true, true);
    }

}
