/*
 * Holds one lazily created FreeMarker `Configuration` that all linker template runs share, wired
 * to a single `FMLinkerFileTemplateLoader`. The base class's `process` passes the search project
 * and the live environment through this object before rendering and clears them afterwards; the
 * loader keeps these values per thread. Two static `getGlobalVariable` overloads read typed
 * template globals and fall back to a supplied default.
 */
package com.fenvavio.advproject.linkertemplate;

import com.fenvavio.advproject.Activator;

import freemarker.core.Environment;
import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapperBuilder;
import freemarker.template.TemplateBooleanModel;
import freemarker.template.TemplateExceptionHandler;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;

import org.eclipse.core.resources.IProject;

/**
 * Initialize template processing environment.
 */
public class FMTemplateConfiguration {
    /**
     * The instance is created on the first `getDefault` call and reused after that.
     */
    private static FMTemplateConfiguration instance = null;

    private final Configuration cfg;

    /**
     * Get the singleton instance.
     *
     * @return default instance
     */
    public static FMTemplateConfiguration getDefault() {
        if (instance == null) {
            instance = new FMTemplateConfiguration();
        }
        return instance;
    }

    /**
     * The field initializer runs before the constructor body, so the loader already exists when
     * the constructor registers it with the configuration.
     */
    private final FMLinkerFileTemplateLoader fTemplateLoader = new FMLinkerFileTemplateLoader();

    private FMTemplateConfiguration() {
        cfg = new Configuration(Configuration.VERSION_2_3_23);
        try {
            cfg.setDefaultEncoding("UTF-8"); //$NON-NLS-1$
            // With the rethrow handler, errors reach `process` as `TemplateException` and are
            // shown in a dialog rather than printed into the linker file.
            cfg.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
            cfg.setTemplateLoader(fTemplateLoader);
            // Localized lookup is off, so the loader is asked for the exact name, such as
            // "memory.ldt", with no locale variants.
            cfg.setLocalizedLookup(false);
            cfg.setShowErrorTips(false);
            cfg.setObjectWrapper(new DefaultObjectWrapperBuilder(Configuration.VERSION_2_3_23).build());
        } catch (Exception e) {
            // On failure the error is reported but the instance is still created, leaving `cfg`
            // only partly configured.
            Activator.getDefault().reportException(e);
        }
    }

    /**
     * Get the template configuration.
     *
     * @return configuration
     */
    public Configuration getConfiguration() {
        return cfg;
    }

    /**
     * Set the search project within the loader.
     *
     * @param project
     */
    public void setSearchProject(IProject project) {
        fTemplateLoader.setSearchProject(project);
    }

    public void setTemplateEnvironment(Environment templateEnvironment) {
        fTemplateLoader.setTemplateEnvironment(templateEnvironment);
    }

    /**
     * Returns `def` when `environment` is not an `Environment` (for example null), when the
     * variable is missing or not a boolean, or when reading it fails.
     */
    public static boolean getGlobalVariable(Object environment, String name, boolean def) {
        if (environment instanceof Environment) {
            try {
                TemplateModel model = ((Environment)environment).getGlobalVariable(name);
                if (!(model instanceof TemplateBooleanModel)) {
                    return def;
                }
                TemplateBooleanModel bool = (TemplateBooleanModel)model;
                return bool.getAsBoolean();
            } catch (TemplateModelException e) {
                return def;
            }
        } else {
            return def;
        }
    }

    /**
     * Only string-like models qualify, so a numeric global yields `def`; the loader uses this
     * overload to read `searchPath`.
     */
    public static String getGlobalVariable(Object environment, String name, String def) {
        if (environment instanceof Environment) {
            try {
                TemplateModel model = ((Environment)environment).getGlobalVariable(name);
                if (!(model instanceof TemplateScalarModel)) {
                    return def;
                }
                TemplateScalarModel scalar = (TemplateScalarModel)model;
                return scalar.getAsString();
            } catch (TemplateModelException e) {
                return def;
            }
        } else {
            return def;
        }
    }
}
