// Stands in for Google Play services (see README): there is no module to fetch, so every install
// completes at once.
package com.google.android.gms.common.moduleinstall;

import com.google.android.gms.tasks.Task;

public class ModuleInstallClient {
    public Task<Void> installModules(ModuleInstallRequest request) {
        return new Task<>(null, null);
    }
}
