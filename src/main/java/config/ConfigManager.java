package config;

import app.thumbs.JobExecutor;

/**
 * Holds the shared job executor of the import picker.
 */
public class ConfigManager {
    private static ConfigManager instance;
    private final JobExecutor executor = new JobExecutor(4);

    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    public JobExecutor getExecutor() {
        return executor;
    }
}
