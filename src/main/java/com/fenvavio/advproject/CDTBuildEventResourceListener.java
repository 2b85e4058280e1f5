/*
 * Workspace build listener that temporarily rewrites the CDT configuration references of multicore
 * master and TrustZone non-secure projects around each build that is neither a clean nor an auto
 * build. At PRE_BUILD it clears its maps and saves each configuration's reference info by
 * configuration ID. It then points that configuration at the same-named configuration of every
 * accessible slave or secure project it references. At POST_BUILD it writes the saved reference
 * info back, skipping configurations not recorded earlier. The two maps are the only state shared
 * between the passes, so a POST_BUILD must follow its matching PRE_BUILD on the same instance.
 */
package com.fenvavio.advproject;

import com.fenvavio.advproject.common.CommonProjectUtils;
import com.fenvavio.config.info.IMulticoreInfo;
import com.fenvavio.config.info.MulticoreUtils;
import com.fenvavio.utils.general.Reporter;
import com.nxp.mcuxpresso.core.datamodels.interfaces.ISDKProjectHandler;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;

public class CDTBuildEventResourceListener implements IResourceChangeListener {
	/**
	 * Configuration ID mapped to the reference info read from that configuration at PRE_BUILD,
	 * used to restore it at POST_BUILD.
	 */
	private Map<String, Map<String, String>> configToReferenceInfoMap = new HashMap<String, Map<String, String>>();
	/**
	 * Project name mapped to the referenced projects read from the Eclipse project description.
	 */
	private Map<String, IProject[]> projectToReferencedProjects = new HashMap<String, IProject[]>();

	/*
	 * Before a build, points each configuration's references at the matching
	 * configurations of slave/secure projects; after the build, restores the
	 * saved references.
	 */
	@Override
	public void resourceChanged(final IResourceChangeEvent event) {
		// Both PRE_BUILD and POST_BUILD events of clean and auto builds return here, so the maps
		// are neither cleared nor used for them.
		final int eventBuildKind = event.getBuildKind();
		if (eventBuildKind == IncrementalProjectBuilder.CLEAN_BUILD
				|| eventBuildKind == IncrementalProjectBuilder.AUTO_BUILD) {
			return;
		}

		// Clearing only at PRE_BUILD keeps the saved values alive until the following POST_BUILD
		// reads them.
		if (event.getType() == IResourceChangeEvent.PRE_BUILD) {
			configToReferenceInfoMap.clear();
			projectToReferencedProjects.clear();
		}

		final IResourceDelta delta = event.getDelta();
		if (delta == null) {
			return;
		}

		final IResource resource = delta.getResource();
		if (!(resource instanceof IWorkspaceRoot)) {
			// resource is not the workspace root
			return;
		}

		final IWorkspaceRoot ws = ((IWorkspaceRoot) resource);
		// Each project is handled on its own; a CoreException for one project is logged and the
		// loop moves on to the next.
		for (IProject project : ws.getProjects()) {

			if (!project.isAccessible()) {
				continue;
			}

			try {
				boolean isMulticore = false;
				boolean isTrustZone = false;

				if (MulticoreUtils.isMulticoreProject(project, IMulticoreInfo.MulticoreType.MASTER)) {
					isMulticore = true;
				}

				final ISDKProjectHandler.SecureProjectType projectType = CommonProjectUtils
						.getSecureProjectType(project);
				if (projectType != null && projectType.equals(ISDKProjectHandler.SecureProjectType.NON_SECURE)) {
					isTrustZone = true;
				}

				// Projects that are neither a multicore master nor a non-secure TrustZone project
				// are left untouched.
				if (!isMulticore && !isTrustZone) {
					continue;
				}

				/*
				 * check if project is CDT
				 */
				final ICProjectDescription projectCDesc = CoreModel.getDefault().getProjectDescription(project, true);
				if (projectCDesc != null) {
					/*
					 * project and its configurations are CDT projects
					 */
					final IProjectDescription projectDesc = project.getDescription();
					IProject[] referencedProjects = projectDesc.getReferencedProjects();
					projectToReferencedProjects.put(project.getName(), referencedProjects);
					// check set reference info for project's configurations
					for (final ICConfigurationDescription configDesc : projectCDesc.getConfigurations()) {
						// Starts empty, so at PRE_BUILD a configuration whose references match no
						// slave or secure project has no references during the build.
						Map<String, String> projectRefMap = new HashMap<String, String>();
						if (event.getType() == IResourceChangeEvent.PRE_BUILD) {
							final Map<String, String> referenceInfoMap = configDesc.getReferenceInfo();
							configToReferenceInfoMap.put(configDesc.getId(), referenceInfoMap);

							for (final IProject projectRef : referencedProjects) {
								if (!projectRef.isAccessible()) {
									continue;
								}

								final ISDKProjectHandler.SecureProjectType projectRefType = CommonProjectUtils
										.getSecureProjectType(projectRef);
								// Java precedence groups this as (multicore and the reference is a
								// slave) or (TrustZone and the reference is secure).
								if (isMulticore
										&& MulticoreUtils.isMulticoreProject(projectRef,
												IMulticoreInfo.MulticoreType.SLAVE)
										|| isTrustZone && projectRefType != null
												&& projectRefType.equals(ISDKProjectHandler.SecureProjectType.SECURE)) {
									// The empty value is the fallback when the referenced project
									// has no CDT description or no configuration with the same
									// name; otherwise it is replaced by that configuration's ID.
									// Example: master configuration Debug referencing slave core1,
									// which has Debug (id d1) and Release, yields core1 -> d1.
									projectRefMap.put(projectRef.getName(), "");

									final ICProjectDescription projectRefDescription = CoreModel.getDefault()
											.getProjectDescription(projectRef, true);
									if (projectRefDescription != null) {
										for (final ICConfigurationDescription refConfig : projectRefDescription
												.getConfigurations()) {
											if (refConfig.getName().equals(configDesc.getName())) {
												projectRefMap.put(projectRef.getName(), refConfig.getId());
												break;
											}
										}
									}
								}
							}
						} else if (event.getType() == IResourceChangeEvent.POST_BUILD) {
							projectRefMap = configToReferenceInfoMap.get(configDesc.getId());
							referencedProjects = projectToReferencedProjects.get(project.getName());
							// A configuration not recorded at PRE_BUILD keeps its references.
							if (projectRefMap == null) {
								continue;
							}
						}

						// Runs for every configuration, so the CDT description and the Eclipse
						// project description are both written once per configuration rather than
						// once per project.
						configDesc.setReferenceInfo(projectRefMap);
						CoreModel.getDefault().setProjectDescription(project, projectCDesc);
						projectDesc.setReferencedProjects(referencedProjects);
						project.setDescription(projectDesc, new NullProgressMonitor());
					}
				}
			} catch (CoreException e) {
				Reporter.log(e);
			}
		}
	}
}
