/*
 * Stand-in for the modeling tool's ContentProviderModelFileUtil: finds the files below a
 * container whose names match, caches them per container until the workspace changes, and keeps
 * only a working set's files while one is set.
 */
package com.ibm.xtools.uml.navigator.internal.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.runtime.CoreException;

public class ContentProviderModelFileUtil {

	private final Pattern[] matchers;

	private final Map<IContainer, List<IFile>> cache = new HashMap<IContainer, List<IFile>>();

	/**
	 * The working set's files keyed by their toString, or null when no working set applies.
	 */
	private Map workingSetFiles;

	public ContentProviderModelFileUtil(Pattern[] matchers) {
		this.matchers = matchers;
	}

	/**
	 * One matcher per file extension, for the file's name.
	 */
	public static Pattern[] makeMatchers(String[] extensions) {
		Pattern[] matchers = new Pattern[extensions.length];
		for (int i = 0; i < extensions.length; i++) {
			matchers[i] = Pattern.compile(".*\\." + Pattern.quote(extensions[i])); //$NON-NLS-1$
		}
		return matchers;
	}

	public synchronized List getModelFileChildren(IContainer container) {
		List<IFile> files = cache.get(container);
		if (files == null) {
			files = new ArrayList<IFile>();
			collect(container, files);
			cache.put(container, files);
		}
		List<IFile> result = new ArrayList<IFile>();
		for (IFile file : files) {
			if (workingSetFiles == null || workingSetFiles.containsKey(file.toString())) {
				result.add(file);
			}
		}
		return result;
	}

	private void collect(IContainer container, List<IFile> files) {
		if (!container.isAccessible()) {
			return;
		}
		try {
			for (IResource member : container.members()) {
				if (member instanceof IContainer) {
					collect((IContainer) member, files);
				} else if (member instanceof IFile && matches(member.getName())) {
					files.add((IFile) member);
				}
			}
		} catch (CoreException e) {
			// an inaccessible member adds no files
		}
	}

	private boolean matches(String name) {
		for (Pattern matcher : matchers) {
			if (matcher.matcher(name).matches()) {
				return true;
			}
		}
		return false;
	}

	public synchronized void handleResourceChanged(IResourceChangeEvent event) {
		cache.clear();
	}

	public synchronized void handleWorkspaceChanged() {
		cache.clear();
	}

	public synchronized void handleWorkingSetChanged(Map workingSetFiles) {
		this.workingSetFiles = workingSetFiles;
	}

	public synchronized void dispose() {
		cache.clear();
		workingSetFiles = null;
	}
}
