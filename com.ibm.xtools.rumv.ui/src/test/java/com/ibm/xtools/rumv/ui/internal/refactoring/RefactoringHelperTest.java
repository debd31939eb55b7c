/*
 * Tests call `RefactoringHelper`'s static methods directly. The first test works on a model file
 * in a workspace project that has a nature. The second works on an in-memory model built with
 * `UMLFactory` that is never saved. Between them they check which project natures are gathered,
 * when resources count as accessible, and which relationships are returned as reparentable for a
 * selection.
 */
package com.ibm.xtools.rumv.ui.internal.refactoring;

import static com.ibm.xtools.rumv.ui.host.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.xtools.rumv.ui.host.Fixture;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Activity;
import org.eclipse.uml2.uml.ActivityEdge;
import org.eclipse.uml2.uml.ActivityNode;
import org.eclipse.uml2.uml.Dependency;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Region;
import org.eclipse.uml2.uml.State;
import org.eclipse.uml2.uml.StateMachine;
import org.eclipse.uml2.uml.Transition;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * What other plug-ins ask of RefactoringHelper about UML elements and their resources.
 */
@ExtendWith(Fixture.class)
class RefactoringHelperTest {

	@Test
	void naturesAccessibilityAndRelationshipsOfAModel() throws Exception {
		// The project is created with the nature id and then opened, since `create` leaves it
		// closed and files can only be made in an open project.
		IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription("H1");
		description.setNatureIds(new String[] {"example.umlnature"});
		ResourcesPlugin.getWorkspace().getRoot().getProject("H1").create(description, null);
		ResourcesPlugin.getWorkspace().getRoot().getProject("H1").open(null);
		IFile file = file("/H1/m.emx", model("m"));
		// The model file is expected to hold a `Model` as its first root, with an owned class
		// named "mC".
		Model model = (Model) open(file).getContents().get(0);
		org.eclipse.uml2.uml.Class client = (org.eclipse.uml2.uml.Class) model.getOwnedType("mC");
		// A dependency is added from mC to a new class S, which gives the model exactly one
		// relationship to find.
		Dependency dependency = client.createDependency(model.createOwnedClass("S", false));
		EObject[] elements = {model};
		assertEquals(Set.of("example.umlnature"), RefactoringHelper.getProjectNatures(elements));
		// The null entry in the resource array is passed over: the natures come out the same as
		// for the file alone.
		assertEquals(Set.of("example.umlnature"), RefactoringHelper.getProjectNatures(new IResource[] {null, file}));
		// A null entry does not make the array count as inaccessible. Closing the project at the
		// end turns the same file inaccessible.
		assertTrue(RefactoringHelper.areResourcesAccessible(new IResource[] {null, file}));
		assertEquals(Set.of(dependency), RefactoringHelper.getReparentableRelationships(elements));
		file.getProject().close(null);
		assertFalse(RefactoringHelper.areResourcesAccessible(new IResource[] {file}));
	}

	@Test
	void transitionsAndEdgesMoveOnlyWithTheirSource() {
		Model model = UMLFactory.eINSTANCE.createModel();
		Package nested = model.createNestedPackage("nested");
		StateMachine machine = (StateMachine) nested.createOwnedType("machine", UMLPackage.Literals.STATE_MACHINE);
		Region region = machine.createRegion("region");
		State a = (State) region.createSubvertex("a", UMLPackage.Literals.STATE);
		State b = (State) region.createSubvertex("b", UMLPackage.Literals.STATE);
		Transition transition = region.createTransition("t");
		transition.setSource(a);
		transition.setTarget(b);
		Activity activity = (Activity) nested.createOwnedType("activity", UMLPackage.Literals.ACTIVITY);
		ActivityNode from = activity.createOwnedNode("from", UMLPackage.Literals.OPAQUE_ACTION);
		ActivityNode to = activity.createOwnedNode("to", UMLPackage.Literals.OPAQUE_ACTION);
		ActivityEdge edge = activity.createEdge("e", UMLPackage.Literals.CONTROL_FLOW);
		edge.setSource(from);
		edge.setTarget(to);
		Dependency dependency = machine.createDependency(activity);
		// A transition is returned for its source state a but not for its target b. The activity
		// edge below follows the same rule for `from` and `to`.
		assertEquals(Set.of(transition), RefactoringHelper.getReparentableRelationships(new EObject[] {a}));
		assertEquals(Set.of(), RefactoringHelper.getReparentableRelationships(new EObject[] {b}));
		assertEquals(Set.of(edge), RefactoringHelper.getReparentableRelationships(new EObject[] {from}));
		assertEquals(Set.of(), RefactoringHelper.getReparentableRelationships(new EObject[] {to}));
		// Only membership is checked because the set from the whole model may hold more than the
		// dependency.
		assertTrue(RefactoringHelper.getReparentableRelationships(new EObject[] {model}).contains(dependency));
	}
}
