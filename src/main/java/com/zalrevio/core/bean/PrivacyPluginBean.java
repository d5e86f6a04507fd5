/*
 * Holds the list of plugins read from privacy_plugin.json; its fields have getters only.
 */
package com.zalrevio.core.bean;

import java.util.List;

/**
 * privacy_plugin.json: {"plugin":[{"serviceName":…,"action":[…],"tip":…}]}
 */
public class PrivacyPluginBean {
    /**
     * Stays null when the parsed JSON has no "plugin" key.
     */
    private List<PluginDTO> plugin;

    public List<PluginDTO> getPlugin() {
        return plugin;
    }

    public static class PluginDTO {
        private String serviceName;
        private List<String> action;
        private String tip;

        public String getServiceName() {
            return serviceName;
        }

        public List<String> getAction() {
            return action;
        }

        public String getTip() {
            return tip;
        }
    }
}
