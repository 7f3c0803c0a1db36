/*
 * A plain data holder for a scheduler catalogue. Scheduler gathers lists of jobs, programs,
 * schedules, windows, window groups, chains, resource plans, job classes and procedure names, each
 * as a nested Lombok @Data class with generated accessors. Objects refer to one another by name
 * strings rather than object links, for example Job.programName, Job.scheduleName,
 * Window.resourcePlan and ChainStep.programName. Window, WindowGroup and Chain define their own
 * equals and hashCode, which Lombok then does not generate, so collections of them deduplicate by
 * name.
 */
package com.evdero.common.dto.oracle;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import lombok.Data;

@Data
public class Scheduler {

    /**
     * Apart from resourcePlans, these lists start as null until a setter assigns them, so readers
     * must check for null.
     */
    private List<Job> jobs;
    private List<Program> programs;
    private List<Schedule> schedules;
    private List<Window> windows;
    private List<WindowGroup> windowGroups;
    private List<Chain> chains;
    /**
     * Starts as an immutable empty list: calling add on it throws UnsupportedOperationException,
     * so callers must assign a new list through the setter instead.
     */
    private List<ResourcePlan> resourcePlans = Collections.emptyList();
    private List<JobClass> jobClasses;
    private List<String> procedures;

    @Data
    public static class Job {
        private String owner;
        private String jobName;
        private String jobType;
        private String jobAction;
        private String jobClass;
        private String programName;
        private String scheduleName;
        private Timestamp startDate;
        private String repeatInterval;
        private Timestamp endDate;
        private String state;
        /**
         * Primitive boolean, so a Job that is never populated reads as disabled (false) rather
         * than null.
         */
        private boolean enabled;
        private Timestamp nextRunDate;
        private String lastRunDuration;
        private Timestamp lastStartDate;
        private String comments;
    }

    @Data
    public static class Program {
        private String owner;
        private String programName;
        private String programType;
        private String programAction;
        private boolean enabled;
        private String comments;
    }

    @Data
    public static class Schedule {
        private String owner;
        private String scheduleName;
        private String scheduleType;
        private Timestamp startDate;
        private String repeatInterval;
        private Timestamp endDate;
        private String comments;
    }

    @Data
    public static class Window {
        private String windowName;
        private String resourcePlan;
        private String scheduleName;
        private String scheduleType;
        private Timestamp startDate;
        private Timestamp endDate;
        private String repeatInterval;
        private String duration;
        private boolean enabled;
        private Timestamp nextStartDate;
        private Timestamp lastStartDate;
        private String comments;
        /**
         * Holds plain strings, not WindowGroup objects, so links to groups are resolved by name.
         */
        private List<String> inGroups;

        // Identity is the window name only
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Window that = (Window) o;
            return Objects.equals(getWindowName(), that.getWindowName());
        }

        /**
         * Hashes only windowName to stay consistent with equals; a HashSet keeps just one of two
         * windows both named W1, even if their schedules differ.
         */
        @Override
        public int hashCode() {
            return Objects.hashCode(getWindowName());
        }
    }

    @Data
    public static class WindowGroup {
        private String windowGroupName;
        private boolean enabled;
        private String comments;
        private List<String> members;

        /**
         * Identity is the group name alone: members, enabled and comments are ignored, so groups
         * with the same name and different member lists compare equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            WindowGroup that = (WindowGroup) o;
            return Objects.equals(getWindowGroupName(), that.getWindowGroupName());
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(getWindowGroupName());
        }
    }

    @Data
    public static class Chain {
        private String owner;
        private String chainName;
        private Integer numberOfSteps;
        private Integer numberOfRules;
        private boolean enabled;
        private String comments;
        /**
         * Unlike the other lists, it starts as a mutable ArrayList, so steps can be appended
         * without a null check. It takes no part in equality.
         */
        private List<ChainStep> steps = new ArrayList<>();

        // Identity is owner plus chain name
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Chain that = (Chain) o;
            return Objects.equals(getOwner(), that.getOwner())
                    && Objects.equals(getChainName(), that.getChainName());
        }

        /**
         * Uses the same two fields as equals, so equal chains always hash alike.
         */
        @Override
        public int hashCode() {
            return Objects.hash(getOwner(), getChainName());
        }
    }

    @Data
    public static class ChainStep {
        /**
         * owner and chainName repeat the two values that make up Chain identity, so a step can be
         * matched to its Chain by comparing them.
         */
        private String owner;
        private String chainName;
        private String stepName;
        private String programOwner;
        private String programName;
        private String stepType;
        private boolean pause;
        private boolean skip;
        private boolean restartOnFailure;
        private boolean restartOnRecovery;
    }

    @Data
    public static class ResourcePlan {
        private Long planId;
        private String planName;
        private String comments;
    }

    @Data
    public static class JobClass {
        private String jobClassName;
        private String loggingLevel;
        private Long logHistory;
        private String comments;
    }

}
