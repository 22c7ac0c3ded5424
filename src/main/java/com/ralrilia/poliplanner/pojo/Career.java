/*
 * Loads careers from the content provider and builds, for one career, a directed acyclic graph of
 * its classes linked by rows of the prerequisite table. Curriculum holds that graph together with
 * credit totals. availableClasses removes the passed classes, counts their credits and returns the
 * remaining classes that have no incoming edge and whose credit ratio is met. That call changes
 * the graph, so reset must run before working with a different set of passed classes. Career
 * delegates to its curriculum only after initializeCurriculum and returns null before that. Every
 * provider query catches NullPointerException and keeps whatever it had built so far.
 */
package com.ralrilia.poliplanner.pojo;

import android.content.Context;
import android.database.Cursor;

import com.ralrilia.poliplanner.R;
import com.ralrilia.poliplanner.data.PoliContract;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.jgrapht.experimental.dag.DirectedAcyclicGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.traverse.DepthFirstIterator;
import org.jgrapht.traverse.GraphIterator;
import org.jgrapht.traverse.TopologicalOrderIterator;
import org.parceler.Parcel;

@Parcel
public class Career implements Serializable{
	public String mName;
	public String mCode;
	public int mId;
	public int semesters;
	public boolean mChecked;
	public Curriculum mCurriculum;

	/**
	 * Starts unchecked, with no semesters counted and no curriculum; getSemestersList and
	 * initializeCurriculum fill those in later.
	 */
	public Career(int id, String code, String name, Context mContext) {
		mId = id;
		mCode = code;
		mName = name;
		mChecked = false;
		semesters = 0;
		mCurriculum = null;
	}

	/**
	 * No-argument constructor that Career$$Parcelable.read uses before setting each field
	 * directly.
	 */
	public Career() {};

	/**
	 * Careers key the classes chosen for them. A career read back from saved state is another
	 * object, so two careers with the same id are the same key.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof Career && ((Career) o).mId == mId;
	}

	/**
	 * Matches equals, which compares only mId, so equal careers land in the same hash bucket.
	 */
	@Override
	public int hashCode() {
		return mId;
	}

	public int getId() {
		return mId;
	}

	public String getCode() {
		return mCode;
	}

	public String getName() {
		return mName;
	}

    public int getmId() {
        return mId;
    }

    public void setmId(int mId) {
        this.mId = mId;
    }

    public String getmCode() {
        return mCode;
    }

    public void setmCode(String mCode) {
        this.mCode = mCode;
    }

    public String getmName() {
        return mName;
    }

    public void setmName(String mName) {
        this.mName = mName;
    }

    public boolean ismChecked() {
        return mChecked;
    }

    public void setmChecked(boolean mChecked) {
        this.mChecked = mChecked;
    }

    public int getSemesters() {
        return semesters;
    }

    public void setSemesters(int semesters) {
        this.semesters = semesters;
    }

    public Curriculum getmCurriculum() {
        return mCurriculum;
    }

    public void setmCurriculum(Curriculum mCurriculum) {
        this.mCurriculum = mCurriculum;
    }

    public boolean isChecked() {
		return mChecked;
	}

	public void setChecked(boolean checked) {
		this.mChecked = checked;
	}

	/**
	 * Asks the provider for the highest semester number among this career's classes, stores it in
	 * semesters and returns one label per semester. For example, a maximum of 3 gives the semester
	 * string followed by " 1", " 2" and " 3". If the cursor is null, the NullPointerException is
	 * caught and semesters keeps its previous value.
	 */
	public ArrayList<String> getSemestersList(Context context) {

		String careerSelection = "career_id=?";
		String[] careerSelectionArgs = { "" + mId };
		String[] columns = {"MAX(semester)"};
		Cursor cursor = null;

		try {
			cursor = context.getContentResolver().query(
						PoliContract.ClassEntry.CONTENT_URI,
						columns,
						careerSelection,
						careerSelectionArgs,
						null
				);

			cursor.moveToFirst();

			// The name must match the projection string exactly, since the column is named after
			// the expression.
			int semestersColumnIndex = cursor.getColumnIndex("MAX(semester)");
			semesters = cursor.getInt(semestersColumnIndex);

		} catch(NullPointerException exception) {
			exception.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		ArrayList<String> semestersList = new ArrayList<>();
		for(int i = 1; i <= semesters; ++i) {
			semestersList.add(context.getResources().getString(R.string.semester) + " " + i);
		}

		return semestersList;
	}

	public boolean hasCurriculum() {
		return mCurriculum != null;
	}

	public void initializeCurriculum(Context context) {
		mCurriculum = new Curriculum(context);
	}

	public void resetCurriculum(Context context) {
		if(hasCurriculum()) {
			mCurriculum.reset(context);
		}
	}

	/**
	 * Returns null when initializeCurriculum has not run; otherwise the call changes the
	 * curriculum graph as described in Curriculum.availableClasses.
	 */
	public ArrayList<Class> availableClasses(ArrayList<Class> passedClasses) {
		return hasCurriculum() ? mCurriculum.availableClasses(passedClasses) : null;
	}

	public HashMap<String, ArrayList<Class>> allClassesBySemester(Context context) {
		return hasCurriculum() ? mCurriculum.allClassesBySemester(context) : null;
	}

	/**
	 * Returns every career the provider lists, in cursor order; a null cursor yields an empty
	 * list.
	 */
	public static ArrayList<Career> allCareers(Context context) {
		ArrayList<Career> careers = new ArrayList<>();
		String[] careerColumns = { "_id",
				"name",
				"code"
		};
		int id, idColumnIndex, nameColumnIndex, codeColumnIndex;
		String name, code;

		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					PoliContract.CareerEntry.CONTENT_URI,
					careerColumns,
					null,
					null,
					null
			);

			idColumnIndex =
					cursor.getColumnIndex("_id");
			nameColumnIndex =
					cursor.getColumnIndex("name");
			codeColumnIndex =
					cursor.getColumnIndex("code");

			// Placing the cursor before the first row makes the loop's first moveToNext land on
			// row 0.
			cursor.moveToPosition(-1);

			while(cursor.moveToNext()) {
				id = cursor.getInt(idColumnIndex);
				name = cursor.getString(nameColumnIndex);
				code = cursor.getString(codeColumnIndex);

				Career newCareer = new Career(id, code, name, context);
				careers.add(newCareer);
			}

		} catch (NullPointerException exception) {
			exception.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return careers;
	}

	/**
	 * Returns the first career whose code matches, or null when no row matches or the cursor is
	 * null.
	 */
	public static Career careerWithCode(String code, Context context) {
		String[] careerColumns = { "_id",
				"name",
				"code"
		};
		int id, idColumnIndex, nameColumnIndex, codeColumnIndex;
		String name, codeString;

		String careerSelection = "code=?";
		String[] careerSelectionArgs = { code };

		Career career = null;
		Cursor cursor = null;

		try {
			cursor = context.getContentResolver().query(
					PoliContract.CareerEntry.CONTENT_URI,
					careerColumns,
					careerSelection,
					careerSelectionArgs,
					null
			);

			idColumnIndex =
					cursor.getColumnIndex("_id");
			nameColumnIndex =
					cursor.getColumnIndex("name");
			codeColumnIndex =
					cursor.getColumnIndex("code");

			if (cursor.moveToFirst()) {
				id = cursor.getInt(idColumnIndex);
				name = cursor.getString(nameColumnIndex);
				codeString = cursor.getString(codeColumnIndex);

				career = new Career(id, codeString, name, context);
			}

		} catch (NullPointerException exception) {
			exception.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return career;
	}

	/**
	 * As an inner class it reads mId and mCode of the enclosing career to select and tag its
	 * classes.
	 */
	class Curriculum implements Serializable{
		public int currentCredits, totalCredits;
		public DirectedAcyclicGraph<Class, DefaultEdge> curriculum;
		/**
		 * Passed classes taken out of the graph, kept so reset can put them back.
		 */
		private ArrayList<Class> deletedVertices;
		/**
		 * Index from class id to vertex, used to turn prerequisite rows into edges between
		 * existing vertices.
		 */
		private HashMap<Integer ,Class> vertices;

		/**
		 * Leaves the graph, lists and map null and both credit counts zero.
		 */
		public Curriculum() {}

		public Curriculum(Context context) {
			currentCredits = 0; totalCredits = 0;
			curriculum = new DirectedAcyclicGraph<>(DefaultEdge.class);
			deletedVertices = new ArrayList<>();
			generateCurriculumGraph(context);
		}

		private void generateCurriculumGraph(Context context) {
			vertices = new HashMap<>();

			loadClasses(context, vertices);
			// Edges are added only after all vertices are loaded, so every class2_id can be found
			// in vertices.
			setPrerrequisites(context, vertices);
		}

		private void loadClasses(Context context, HashMap<Integer ,Class> vertices) {
			String[] classColumns = { "_id",
					"name",
					"credits",
					"credits_percentage_required",
					"semester"
			};
			String classSelection = "career_id=?";
			String[] classSelectionArgs = { "" + mId };
			int classesIdColumnIndex, classesNameColumnIndex, classesCreditsColumnIndex,
					classesCreditsPercentageRequiredColumnIndex, classesSemesterColumnIndex;
			int classId, classCredits, classSemester;
			float classCreditsPercentageRequired;
			String className;
			Cursor cursor = null;

			try {
				cursor = context.getContentResolver().query(
						PoliContract.ClassEntry.CONTENT_URI,
						classColumns,
						classSelection,
						classSelectionArgs,
						null
				);

				classesIdColumnIndex =
						cursor.getColumnIndex("_id");
				classesNameColumnIndex =
						cursor.getColumnIndex("name");
				classesCreditsColumnIndex =
						cursor.getColumnIndex("credits");
				classesCreditsPercentageRequiredColumnIndex =
						cursor.getColumnIndex("credits_percentage_required");
				classesSemesterColumnIndex =
						cursor.getColumnIndex("semester");

				cursor.moveToPosition(-1);
				while(cursor.moveToNext()) {
					classId = cursor.getInt(classesIdColumnIndex);
					className = cursor.getString(classesNameColumnIndex);
					classCredits = cursor.getInt(classesCreditsColumnIndex);
					classCreditsPercentageRequired =
								cursor.getFloat(classesCreditsPercentageRequiredColumnIndex);
					classSemester = cursor.getInt(classesSemesterColumnIndex);

					Class newClass = new Class(classId, mCode, className, classCredits, classCreditsPercentageRequired, classSemester);
					curriculum.addVertex(newClass);
					vertices.put(newClass.getId(), newClass);

					// totalCredits becomes the denominator of the credit ratio in isAvailable.
					totalCredits += classCredits;
				}

			} catch(NullPointerException exception) {
				exception.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

		}

		/**
		 * For each vertex, reads the class2_id values of rows whose class1_id is that vertex and
		 * adds an edge from the vertex to each referenced class. An edge that would close a cycle
		 * is rejected by the graph and only logged. Each vertex gets its own query, so the
		 * traversal order does not change the result.
		 */
		private void setPrerrequisites(Context context, HashMap<Integer ,Class> vertices) {

			GraphIterator<Class, DefaultEdge> graphIterator =
					new DepthFirstIterator<>(curriculum);

			while(graphIterator.hasNext()) {
				Class iteratingClass = graphIterator.next();

				String[] prerrequisiteColumns = { "class2_id" };
				String prerrequisiteSelection = "class1_id=?";
				String[] prerrequisiteSelectionArgs = { "" + iteratingClass.getId() };
				int prerrequisiteIdColumnIndex , specificPrerrequisiteId;
				Class prerrequiredByClass;
				Cursor cursor = null;

				try {
					cursor = context.getContentResolver().query(
							PoliContract.PrerrequisiteEntry.CONTENT_URI,
							prerrequisiteColumns,
							prerrequisiteSelection,
							prerrequisiteSelectionArgs,
							null
					);

					cursor.moveToPosition(-1);
					prerrequisiteIdColumnIndex =
							cursor.getColumnIndex("class2_id");

					while(cursor.moveToNext()) {
						specificPrerrequisiteId = cursor.getInt(prerrequisiteIdColumnIndex);
						prerrequiredByClass = vertices.get(specificPrerrequisiteId);

						try {
							curriculum.addDagEdge(iteratingClass, prerrequiredByClass);
						} catch (DirectedAcyclicGraph.CycleFoundException exception) {
							exception.printStackTrace();
						}
					}

				} catch(NullPointerException exception) {
					exception.printStackTrace();
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}

			}

		}

		/**
		 * Each passed class adds its credits to currentCredits, is recorded in deletedVertices and
		 * is removed from the graph together with its edges. The remaining vertices are then
		 * tested with isAvailable. These changes persist, so a second call without reset builds on
		 * the first.
		 */
		public ArrayList<Class> availableClasses(ArrayList<Class> passedClasses) {
			if(curriculum == null) return null;

			for(Class c: passedClasses) {
				currentCredits += c.getCredits();
				deletedVertices.add(c);

				curriculum.removeVertex(c);
			}


			ArrayList<Class> result = new ArrayList<>();

			GraphIterator<Class, DefaultEdge> graphIterator =
					new DepthFirstIterator<>(curriculum);

			while(graphIterator.hasNext()) {
				Class iteratingClass = graphIterator.next();

				if(isAvailable(iteratingClass))
					result.add(iteratingClass);

			}

			return result;
		}

		/**
		 * A class is available when no remaining vertex has an edge into it and the share of
		 * credits earned reaches its required fraction. Example: 60 of 200 credits gives 0.3, so a
		 * class with no incoming edge and a requirement of 0.25 qualifies, while one needing 0.4
		 * does not. With no credits loaded, the ratio is skipped rather than divided by zero.
		 */
		private boolean isAvailable(Class c) {
			boolean available;
			if (totalCredits == 0) {
				available = ( curriculum.inDegreeOf(c) == 0 );
			} else {
				available = ( curriculum.inDegreeOf(c) == 0 &&
						(float) currentCredits / (float) totalCredits >=
								c.getCreditsPercentageRequired() );
			}

			return available;
		}

		/**
		 * Groups every remaining vertex under its semester label. Within a label, classes keep
		 * topological order; the HashMap itself has no defined key order.
		 */
		public HashMap<String, ArrayList<Class>> allClassesBySemester(Context context) {
			HashMap<String, ArrayList<Class>> result = new HashMap<>();

			GraphIterator<Class, DefaultEdge> graphIterator =
					new TopologicalOrderIterator<>(curriculum);

			while(graphIterator.hasNext()) {
				Class iteratingClass = graphIterator.next();
				String semester = context.getString(R.string.semester) + " " +
						iteratingClass.getSemester();

				// The list for a label is created the first time that label is seen.
				if(result.containsKey(semester)){
					result.get(semester).add(iteratingClass);
				} else {
					result.put(semester, new ArrayList<Class>());
					result.get(semester).add(iteratingClass);
				}
			}

			return result;
		}

		/**
		 * Zeroes the earned credits, puts the removed classes back and queries all prerequisite
		 * edges again, because removing a vertex also dropped its edges.
		 */
		public void reset(Context context) {
			currentCredits = 0;

			for(Class c : deletedVertices) {
				curriculum.addVertex(c);
			}

			setPrerrequisites(context, vertices);
		}
	}

}
