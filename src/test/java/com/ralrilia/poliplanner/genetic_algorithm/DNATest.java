/*
 * Tests the genetic scheduler through DNA fitness scores and complete Population runs. Sections
 * are built by hand, each with one class on one day and up to four exam slots, so the only
 * differences between cases are times and dates. fitness() sets the static DNA.allSubjects before
 * it builds a DNA, so every DNA made in these tests shares that list. The Population tests run
 * generate until finished, and one of them reads private fields by reflection to check which
 * schedules were kept.
 */
package com.ralrilia.poliplanner.genetic_algorithm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralrilia.poliplanner.pojo.Class;
import com.ralrilia.poliplanner.pojo.Exam;
import com.ralrilia.poliplanner.pojo.NormalClass;
import com.ralrilia.poliplanner.pojo.Schedule;
import com.ralrilia.poliplanner.pojo.Section;

import org.junit.Test;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class DNATest {

    /**
     * With no date part in the pattern, each time falls on the same calendar day, so only the
     * hours and minutes matter when times are compared.
     */
    private static Date at(String time) throws Exception {
        return new SimpleDateFormat("HH:mm", Locale.ENGLISH).parse(time);
    }

    /** A section of class id with one class on a day, from-to, and its exams. */
    private static Section section(int id, String code, int day, String from, String to, Exam... exams)
            throws Exception {
        // There are six day slots, and every day other than the chosen one stays null.
        Schedule[] schedules = new Schedule[6];
        ArrayList<NormalClass> classes = new ArrayList<>();
        classes.add(new NormalClass(at(from), at(to)));
        schedules[day] = new Schedule(classes, null);
        // copyOf pads the array with nulls up to four exams, so callers pass only the leading
        // exams they need.
        Exam[] all = Arrays.copyOf(exams, 4);
        return new Section(new Class(id, "IIN", "Materia " + id, 5, 0, 1), code, null, "Profesor\n",
                all, schedules, null, true);
    }

    private static float fitness(Section... genes) {
        ArrayList<ArrayList<Section>> subjects = new ArrayList<>();
        // Each subject gets a list of one section, so the sections passed in are the only choice
        // for each subject.
        for (Section gene : genes) subjects.add(new ArrayList<>(Arrays.asList(gene)));
        DNA.allSubjects = subjects;
        DNA dna = new DNA(null);
        dna.fitness();
        return dna.getFitness();
    }

    @Test
    public void fitnessPrefersNoGapsNoOverlapsAndNoExamsAtOnce() throws Exception {
        Section first = section(1, "TQ", 0, "07:00", "08:30");
        // First ends at 08:30, so the next class starts 15 minutes later, the gap case leaves an
        // hour free, and the overlap case starts 30 minutes before first ends.
        float next = fitness(first, section(2, "TQ", 0, "08:45", "10:15"));
        float gap = fitness(first, section(2, "TQ", 0, "09:30", "11:00"));
        float overlap = fitness(first, section(2, "TQ", 0, "08:00", "09:30"));
        assertTrue(next > gap);
        assertTrue(gap > overlap);

        Date day = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ENGLISH).parse("06/07/2027 08:00");
        Date later = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ENGLISH).parse("06/07/2027 18:00");
        Exam[] sameSecondFinal = {null, null, null, new Exam(day)};
        Exam[] otherSecondFinal = {null, null, null, new Exam(later)};
        // Both sections hold their classes on different days, so only the exam at index 3
        // separates clash from apart: the same moment in one, and 08:00 against 18:00 in the
        // other.
        float clash = fitness(section(1, "TQ", 0, "07:00", "08:30", sameSecondFinal),
                section(2, "TQ", 1, "07:00", "08:30", sameSecondFinal));
        float apart = fitness(section(1, "TQ", 0, "07:00", "08:30", sameSecondFinal),
                section(2, "TQ", 1, "07:00", "08:30", otherSecondFinal));
        assertTrue(apart > clash);
    }

    @Test
    public void bestScheduleTakesOneSectionPerClass() throws Exception {
        HashMap<String, ArrayList<Section>> sections = new HashMap<>();
        sections.put("A", new ArrayList<>(Arrays.asList(section(1, "TQ", 0, "07:00", "08:30"))));
        sections.put("B", new ArrayList<>(Arrays.asList(section(2, "TQ", 0, "07:30", "09:00"),
                section(2, "TR", 1, "07:00", "08:30"))));
        Population population = new Population(null, sections, 0.01f, 50, 40);
        while (!population.finished()) {
            population.generate();
        }
        ArrayList<Section> best = population.getBest().getGenes();
        assertEquals(2, best.size());
        // The order of the genes is not fixed because HashMap iteration order is not fixed, so
        // either order is accepted.
        assertTrue(sections.get("A").contains(best.get(0)) && sections.get("B").contains(best.get(1))
                || sections.get("B").contains(best.get(0)) && sections.get("A").contains(best.get(1)));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void keptSchedulesAreTheFittestOfTheLastGeneration() throws Exception {
        HashMap<String, ArrayList<Section>> sections = new HashMap<>();
        for (int id = 1; id <= 3; id++) {
            sections.put("M" + id, new ArrayList<>(Arrays.asList(section(id, "TQ", 0, "07:00", "08:30"),
                    section(id, "TR", 0, "08:00", "09:30"), section(id, "TS", 0, "13:00", "14:30"))));
        }
        // population and best are private, so reflection is the only way to compare the final
        // generation with the schedules kept.
        Field populationField = Population.class.getDeclaredField("population");
        Field bestField = Population.class.getDeclaredField("best");
        populationField.setAccessible(true);
        bestField.setAccessible(true);
        // The run is repeated 40 times because each population evolves differently from run to
        // run.
        for (int run = 0; run < 40; run++) {
            Population population = new Population(null, sections, 0.01f, 50, 40);
            while (!population.finished()) {
                population.generate();
            }
            ArrayList<DNA> best = (ArrayList<DNA>) bestField.get(population);
            float leastKept = Float.MAX_VALUE;
            for (DNA kept : best) leastKept = Math.min(leastKept, kept.getFitness());
            for (DNA dna : (DNA[]) populationField.get(population)) {
                // Any schedule not kept must score at most the lowest kept fitness.
                assertTrue(best.contains(dna) || dna.getFitness() <= leastKept);
            }
        }
    }
}
