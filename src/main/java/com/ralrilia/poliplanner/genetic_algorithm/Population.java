package com.ralrilia.poliplanner.genetic_algorithm;

import android.content.Context;

import com.ralrilia.poliplanner.pojo.Section;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class Population {

    private DNA[] population;    // The list of individual objects

    private Context context;

    private int maxGens;
    private float mutationRate; // this is the probability that a gene of the DNA will mutate
    private ArrayList<DNA> best = null;
    private int generations;    // this is just an identifier to see how many gens our populations has passed
    private boolean finished;

    public Population(Context context, HashMap<String, ArrayList<Section>> sectionsToTake, float mRate, int popSize, int maxGenerations) {
        this.context = context;
        this.maxGens = maxGenerations;
        best = new ArrayList<>();

        //Los sectionsToTake ya tiene todas las secciones que puede tomar, ese HashMap tiene el nombre de la materia y todas sus secciones.
        //Asi que pasa todas las secciones de materias a un arrayList.
        ArrayList<ArrayList<Section>> sectionsByClasses = new ArrayList<ArrayList<Section>>();

        //DNA genera sus genes a partir de estas listas de secciones.
        for (String key : sectionsToTake.keySet()) {
            sectionsByClasses.add(sectionsToTake.get(key));
        }

        // DNA reads its subjects from this static field, so each new Population replaces the
        // subjects for every DNA built afterwards. Gene order follows the map's key iteration
        // order.
        DNA.allSubjects = sectionsByClasses;

        mutationRate = mRate;

        population = new DNA[popSize];
        for (int i = 0; i < population.length; i++) {
            population[i] = new DNA(context);  //Creo los DNA de forma aleatoria.
        }

        calcFitness();      // calculate initial fitness of all array elements

        finished = false;   // we're not done yet!

        generations = 0;    // we've made no generations so far!
    }    // End population()

    public void calcFitness() {
        for (int i = 0; i < population.length; i++) {
            population[i].fitness();
        }
    }    // End calcFitness()

    public void generate() {

        // population[0] must exist. With a popSize of 0, generate throws here.
        float maxFitness = population[0].getFitness();

        for (int i = 0; i < population.length; i++) {
            if (population[i].getFitness() > maxFitness) {
                maxFitness = population[i].getFitness();
            }
        }

        int newSize = population.length;

        // Parents are always drawn from the old array, so children of this generation never become
        // parents within it.
        DNA[] newPopulation = new DNA[population.length];

        for (int i = 0; i < newSize; i++) {

            int a = acceptReject(newSize, maxFitness);
            int b = acceptReject(newSize, maxFitness);

            if (a == -1 && b == -1) {
                //if no parent was accepted within 60 tries, the current individual is kept
                newPopulation[i] = population[i];
            } else if (a == -1) {
                // When only one parent is found, that individual is carried over by reference,
                // with no crossover or mutation.
                newPopulation[i] = population[b];
            } else if (b == -1) {
                newPopulation[i] = population[a];
            } else {
                DNA parentA = population[a];
                DNA parentB = population[b];

                DNA child = parentA.crossover(parentB);
                child.mutate(mutationRate);
                newPopulation[i] = child;

            }

        }

        population = newPopulation;

        // Increment generation by 1
        generations++;

        // Unfortunately, we need a new fitness value now
        calcFitness();

        // best is filled only on the call that reaches maxGens, and it stays empty until then.
        if (generations == maxGens) {
            finished = true;     // Yahoo! Finished!

            for (DNA dna : population) {

                //keeps up to 4 distinct best schedules
                if (!best.contains(dna) && best.size() < 4) {
                    best.add(dna);
                } else {
                    if (best.contains(dna)) {
                        continue;
                    }

                    // Ascending order puts the least fit kept schedule at index 0.
                    Collections.sort(best, new Comparator<DNA>() {
                        @Override
                        public int compare(DNA o1, DNA o2) {
                            return Float.valueOf(o1.getFitness()).compareTo(o2.getFitness());
                        }
                    });

                    if (best.get(0).getFitness() < dna.getFitness()) {
                        best.set(0, dna);
                    }
                }

            }
        }

    }    // End generate()

    private int acceptReject(int loopSize, float maxFitness) {
        boolean escape_flag = false;
        int count = 0;
        int index = -1;

        // This is rejection sampling: an individual is accepted with probability
        // fitness/maxFitness, so one at 500 passes half the time when the best is 1000. After 60
        // failed draws, -1 is returned.
        while (!escape_flag) {

            index = (int) (Math.random() * loopSize);

            if (population[index].getFitness() > Math.random() * maxFitness) {
                escape_flag = true;
            }

            count++;
            if (count == 60 && !escape_flag) {
                index = -1;
                break;
            }

        }
        return index;
    }

    // Returns a random one of the best schedules, not the first one
    public DNA getBest() {
        // This throws while best is empty, which is the case before the final generation.
        return best.get((int) (Math.random() * best.size()));
    }

    public boolean finished() {
        return finished;
    }

    public int getGenerations() {
        return generations;
    }

    public float getAverageFitness() {
        float sum = 0;

        for (int i = 0; i < population.length; i++) {
            sum += population[i].getFitness();
        }

        // With an empty population this returns NaN (0/0).
        return sum / population.length;
    }
}
