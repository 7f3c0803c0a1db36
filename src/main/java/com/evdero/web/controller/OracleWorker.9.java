package com.evdero.web.controller;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.PageInfo;
import com.evdero.common.dto.oracle.DbType;
import com.evdero.common.dto.oracle.JobLog;
import com.evdero.common.dto.oracle.Scheduler;
import com.evdero.common.response.Result;
import com.evdero.common.response.ResultGenerator;
import com.evdero.web.base.AbstractWorker;
import com.evdero.web.base.Session;
import com.evdero.web.utils.DbUtil;

import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class OracleWorker extends AbstractWorker {

    /**
     * Per-session flag choosing DBA_* views when true and ALL_* views otherwise; a session with no
     * entry is treated as false, so it reads the ALL_* views.
     */
    private Map<String, Boolean> dbaRoleMap = new ConcurrentHashMap<>();

    @Override
    public Result<DbType> getType(String sessionId, String owner, String typeName) {
        Connection connection = getConnection(sessionId);
        if (connection == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        boolean dba = false;
        if (dbaRoleMap.containsKey(sessionId)) {
            dba = dbaRoleMap.get(sessionId);
        }

        // Owner and type name are embedded as quoted literals, so both pass through escapeLiteral;
        // a null result from this query means no matching type and gives the TypeNotFound failure
        // below.
        DbType dbType = DbUtil.queryForObject(connection, """
                select
                    type_name, owner, typecode
                from %s
                where owner = '%s' and type_name = '%s'
                """.formatted(dba ? "dba_types" : "all_types", escapeLiteral(owner), escapeLiteral(typeName)),
                resultSet -> {
                    DbType type = new DbType();

                    // On a read error the type is still returned with whatever fields were set, so
                    // the method does not report TypeNotFound in that case.
                    try {
                        type.setSchemaName(resultSet.getString("owner"));
                        type.setTypeCode(resultSet.getString("typecode"));
                        type.setTypeName(resultSet.getString("type_name"));
                    } catch (SQLException ex) {
                        log.error("Failed to get type metadata", ex);
                    }
                    return type;
                });

        if (dbType == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("TypeNotFound").formatted(owner, typeName));
        }

        // Attributes come back ordered by attr_no so the list follows the type's declared
        // attribute order.
        dbType.setAttributes(DbUtil.queryForList(connection, """
                select
                    attr_name, attr_no, attr_type_name, length, precision, scale, char_used
                from %s
                where owner = '%s' and type_name = '%s'
                order by attr_no
                """.formatted(dba ? "dba_type_attrs" : "all_type_attrs", escapeLiteral(owner), escapeLiteral(typeName)),
                resultSet -> {
                    DbType.DbAttribute attribute = new DbType.DbAttribute();

                    try {
                        attribute.setName(resultSet.getString("attr_name"));

                        // Handle Oracle data types with special cases
                        String attrTypeName = resultSet.getString("attr_type_name");
                        // Read for every type but only used in the last branch; for NUMBER the
                        // length reported is the precision instead.
                        int length = resultSet.getInt("length");

                        // Special handling for specific data types
                        if (attrTypeName.equals("NUMBER")) {
                            // wasNull applies to the column read just before it, so each check
                            // must directly follow its getInt; a null precision leaves the type
                            // unset and getInt has returned 0.
                            int precision = resultSet.getInt("precision");
                            if (!resultSet.wasNull()) {
                                attribute.setType(attrTypeName + "(" + precision + ")");
                            }

                            int scale = resultSet.getInt("scale");
                            // A positive scale replaces the single-argument form, e.g. precision
                            // 10 and scale 2 give "NUMBER(10, 2)"; scale 0 keeps "NUMBER(10)".
                            if (!resultSet.wasNull() && scale > 0) {
                                attribute.setType(attrTypeName + "(" + precision + ", " + scale + ")");
                            }

                            // Set even when precision or scale was null, in which case both are 0.
                            attribute.setLength(precision);
                            attribute.setScale(scale);
                        } else if (attrTypeName.contains("DATE") ||
                                attrTypeName.contains("TIMESTAMP") ||
                                attrTypeName.contains("INTERVAL") ||
                                attrTypeName.contains("CLOB") ||
                                attrTypeName.contains("BLOB") ||
                                attrTypeName.contains("LONG") ||
                                attrTypeName.contains("ROWID") ||
                                attrTypeName.contains("UROWID") ||
                                attrTypeName.contains("NCLOB") ||
                                attrTypeName.contains("BFILE")) {
                            // These types get neither a length nor a type suffix
                        } else {
                            // Other types carry a length
                            attribute.setLength(length);

                            // Only VARCHAR2 and CHAR with char_used "C" get the CHAR suffix, e.g.
                            // length 20 gives "VARCHAR2(20 CHAR)"; all other types here, such as
                            // RAW, get "RAW(16)".
                            String charUsed = resultSet.getString("char_used");
                            if ("C".equals(charUsed) &&
                                    (attrTypeName.equals("VARCHAR2") || attrTypeName.equals("CHAR"))) {
                                // Character length semantics
                                attribute.setLength(length);
                                attribute.setType(attrTypeName + "(" + length + " CHAR)");
                            } else {
                                // Byte length semantics
                                attribute.setType(attrTypeName + "(" + length + ")");
                            }
                        }
                    } catch (SQLException ex) {
                        log.error("Failed to get type attribute", ex);
                        // A failed row yields null in the attribute list.
                        return null;
                    }
                    return attribute;
                }));

        return ResultGenerator.genOkResult(dbType);
    }

    /**
     * Returns one page of scheduler job log rows, newest first; start is a day in yyyy-mm-dd form
     * and page is 1-based.
     */
    public Result<PageInfo<JobLog>> getJobLog(String sessionId, String start, String owner,
                                             String jobName, String status, int page, int size) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        Connection connection = session.getConnection();

        boolean dba = false;
        if (dbaRoleMap.containsKey(sessionId)) {
            dba = dbaRoleMap.get(sessionId);
        }

        // The count query and the page query below must apply the same filters, or total and
        // totalPage stop matching the rows returned.
        String logTable = dba ? "DBA_SCHEDULER_JOB_LOG" : "ALL_SCHEDULER_JOB_LOG";

        String sql = "select count(1) from " + logTable + " where 1 = 1";
        if (start != null) {
            // Covers the whole day of start, from 00:00:00 to 23:59:59.
            sql += " and LOG_DATE >= to_date('" + escapeLiteral(start) + " 00:00:00', 'yyyy-mm-dd HH24:mi:ss')" +
                    " and LOG_DATE <= to_date('" + escapeLiteral(start) + " 23:59:59', 'yyyy-mm-dd HH24:mi:ss')";
        }
        if (jobName == null) {
            jobName = "";
        }
        // Upper-cased so the like pattern matches upper(JOB_NAME) in any case; a blank name adds
        // no filter.
        jobName = jobName.trim().toUpperCase(Locale.ROOT);
        if (!jobName.isEmpty()) {
            sql += " and (upper(JOB_NAME) like '%" + escapeLiteral(jobName) + "%')";
        }
        if (owner != null && !owner.isBlank()) {
            sql += " and OWNER = '" + escapeLiteral(owner) + "'";
        }
        if (status != null && !status.isBlank()) {
            sql += " and STATUS = '" + escapeLiteral(status) + "'";
        }

        long total = DbUtil.queryForInt(connection, sql);

        PageInfo<JobLog> pageInfo = new PageInfo<>();
        // Rounds up, e.g. total 45 and size 20 give 3 pages; size must be positive or this divides
        // by zero.
        int totalPage = (int) (total % size == 0 ? total / size : total / size + 1);
        // A page past the end is moved to the last page; a page below 1 is not adjusted.
        if (page > totalPage) {
            page = totalPage;
        }
        pageInfo.setTotalPage(totalPage);
        pageInfo.setCurrentPage(page);
        pageInfo.setPageSize(size);
        pageInfo.setTotalNum(total);

        // With no rows totalPage is 0 and page may have been set to 0, so returning here keeps the
        // rownum bounds below from being built from page 0.
        if (total == 0) {
            pageInfo.setList(List.of());
            return ResultGenerator.genOkResult(pageInfo);
        }

        String query = """
                select
                    LOG_ID, LOG_DATE, OWNER, JOB_NAME, JOB_CLASS, OPERATION, STATUS, ADDITIONAL_INFO
                from %s where 1 = 1
                """.formatted(logTable);
        if (start != null) {
            query += " and LOG_DATE >= to_date('" + escapeLiteral(start) + " 00:00:00', 'yyyy-mm-dd HH24:mi:ss')" +
                    " and LOG_DATE <= to_date('" + escapeLiteral(start) + " 23:59:59', 'yyyy-mm-dd HH24:mi:ss')";
        }
        if (!jobName.isEmpty()) {
            query += " and (upper(JOB_NAME) like '%" + escapeLiteral(jobName) + "%')";
        }
        if (owner != null && !owner.isBlank()) {
            query += " and OWNER = '" + escapeLiteral(owner) + "'";
        }
        if (status != null && !status.isBlank()) {
            query += " and STATUS = '" + escapeLiteral(status) + "'";
        }
        // The ordering sits inside the subquery so rownum numbers rows in date order before the
        // page is cut out.
        query += " order by LOG_DATE desc";

        // The bind values fill the two placeholders in order: upper bound page*size, then lower
        // bound size*(page-1); e.g. page 2 and size 20 keep rows 21 to 40.
        List<JobLog> jobLogs = DbUtil.queryForList(connection, """
                select * from (
                    select
                        rownum as rn, t.*
                    from (%s) t
                    where rownum <= ?
                ) where rn > ?
                """.formatted(query), List.of(page * size, size * (page - 1)), resultSet -> {
                    JobLog jobLog = new JobLog();
                    try {
                        jobLog.setLogId(resultSet.getLong("LOG_ID"));
                        jobLog.setLogDate(resultSet.getTimestamp("LOG_DATE"));
                        jobLog.setOwner(resultSet.getString("OWNER"));
                        jobLog.setJobName(resultSet.getString("JOB_NAME"));
                        jobLog.setJobClass(resultSet.getString("JOB_CLASS"));
                        jobLog.setOperation(resultSet.getString("OPERATION"));
                        jobLog.setStatus(resultSet.getString("STATUS"));
                        jobLog.setAdditionalInfo(resultSet.getString("ADDITIONAL_INFO"));
                    } catch (SQLException ex) {
                        log.error("Failed to get job log", ex);
                        // A failed row yields null in the page list.
                        return null;
                    }
                    return jobLog;
                });

        pageInfo.setList(jobLogs);

        return ResultGenerator.genOkResult(pageInfo);
    }

    /**
     * Gathers jobs, schedules, programs, windows, window groups, resource plans, job classes,
     * chains and DBMS_SCHEDULER procedure names for the session in one result.
     */
    public Result<Scheduler> getScheduler(String sessionId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        Scheduler scheduler = new Scheduler();
        Connection connection = session.getConnection();
        boolean dba = false;
        if (dbaRoleMap.containsKey(sessionId)) {
            dba = dbaRoleMap.get(sessionId);
        }

        // The left join with nvl takes start date, repeat interval and end date from the named
        // schedule when the job itself leaves them null; jobs without a schedule still appear.
        String jobQuery = """
                select
                    t.OWNER, t.JOB_NAME, t.PROGRAM_NAME, t.JOB_TYPE, t.JOB_ACTION,
                    t.SCHEDULE_NAME, nvl(t.START_DATE, s.START_DATE) as START_DATE,
                    nvl(t.REPEAT_INTERVAL, s.REPEAT_INTERVAL) as REPEAT_INTERVAL,
                    t.LAST_START_DATE, t.LAST_RUN_DURATION, t.NEXT_RUN_DATE,
                    nvl(t.END_DATE, s.END_DATE) as END_DATE, t.JOB_CLASS, t.ENABLED, t.STATE, t.COMMENTS
                from %s t
                    left join %s s on t.SCHEDULE_OWNER = s.OWNER
                        and t.SCHEDULE_NAME = s.SCHEDULE_NAME
                """.formatted(dba ? "DBA_SCHEDULER_JOBS" : "ALL_SCHEDULER_JOBS",
                dba ? "DBA_SCHEDULER_SCHEDULES" : "ALL_SCHEDULER_SCHEDULES");

        List<Scheduler.Job> jobs = DbUtil.queryForList(connection, jobQuery, resultSet -> {
            Scheduler.Job job = new Scheduler.Job();

            try {
                job.setOwner(resultSet.getString("OWNER"));
                job.setJobName(resultSet.getString("JOB_NAME"));
                job.setJobType(resultSet.getString("JOB_TYPE"));
                job.setJobAction(resultSet.getString("JOB_ACTION"));
                job.setJobClass(resultSet.getString("JOB_CLASS"));
                job.setProgramName(resultSet.getString("PROGRAM_NAME"));
                job.setScheduleName(resultSet.getString("SCHEDULE_NAME"));
                job.setStartDate(resultSet.getTimestamp("START_DATE"));
                job.setRepeatInterval(resultSet.getString("REPEAT_INTERVAL"));
                job.setEndDate(resultSet.getTimestamp("END_DATE"));
                job.setState(resultSet.getString("STATE"));
                job.setEnabled(resultSet.getString("ENABLED").equalsIgnoreCase("TRUE"));
                job.setNextRunDate(resultSet.getTimestamp("NEXT_RUN_DATE"));
                job.setLastRunDuration(resultSet.getString("LAST_RUN_DURATION"));
                job.setLastStartDate(resultSet.getTimestamp("LAST_START_DATE"));
                job.setComments(resultSet.getString("COMMENTS"));
            } catch (SQLException ex) {
                log.error("Failed to get job", ex);
                return null;
            }
            return job;
        });

        scheduler.setJobs(jobs);

        String scheduleQuery = """
                select
                    t.OWNER, t.SCHEDULE_NAME, t.SCHEDULE_TYPE, t.START_DATE, t.REPEAT_INTERVAL, t.END_DATE, t.COMMENTS
                from %s t
                """.formatted(dba ? "DBA_SCHEDULER_SCHEDULES" : "ALL_SCHEDULER_SCHEDULES");

        List<Scheduler.Schedule> schedules = DbUtil.queryForList(connection, scheduleQuery, resultSet -> {
            Scheduler.Schedule schedule = new Scheduler.Schedule();

            try {
                schedule.setOwner(resultSet.getString("OWNER"));
                schedule.setScheduleName(resultSet.getString("SCHEDULE_NAME"));
                schedule.setScheduleType(resultSet.getString("SCHEDULE_TYPE"));
                schedule.setStartDate(resultSet.getTimestamp("START_DATE"));
                schedule.setRepeatInterval(resultSet.getString("REPEAT_INTERVAL"));
                schedule.setEndDate(resultSet.getTimestamp("END_DATE"));
                schedule.setComments(resultSet.getString("COMMENTS"));
            } catch (SQLException ex) {
                log.error("Failed to get schedule", ex);
                return null;
            }

            return schedule;

        });

        scheduler.setSchedules(schedules);

        // Programs
        String programQuery = """
                select
                    t.OWNER, t.PROGRAM_NAME, t.PROGRAM_TYPE, t.PROGRAM_ACTION, t.ENABLED, t.COMMENTS
                from %s t
                """.formatted(dba ? "DBA_SCHEDULER_PROGRAMS" : "ALL_SCHEDULER_PROGRAMS");

        List<Scheduler.Program> programs = DbUtil.queryForList(connection, programQuery, resultSet -> {
            Scheduler.Program program = new Scheduler.Program();
            try {
                program.setOwner(resultSet.getString("OWNER"));
                program.setProgramName(resultSet.getString("PROGRAM_NAME"));
                program.setProgramType(resultSet.getString("PROGRAM_TYPE"));
                program.setProgramAction(resultSet.getString("PROGRAM_ACTION"));
                program.setEnabled(resultSet.getString("ENABLED").equalsIgnoreCase("TRUE"));
                program.setComments(resultSet.getString("COMMENTS"));
            } catch (SQLException ex) {
                log.error("Failed to get program", ex);
                return null;
            }
            return program;
        });
        scheduler.setPrograms(programs);

        // Windows
        String windowQuery = """
                select
                    t.WINDOW_NAME, t.RESOURCE_PLAN, t.SCHEDULE_NAME, t.SCHEDULE_TYPE,
                    t.START_DATE, t.END_DATE, t.REPEAT_INTERVAL, t.DURATION,
                    t.ENABLED, t.NEXT_START_DATE, t.LAST_START_DATE, t.COMMENTS,
                    t.ENABLED
                from %s t
                """.formatted(dba ? "DBA_SCHEDULER_WINDOWS" : "ALL_SCHEDULER_WINDOWS");

        List<Scheduler.Window> windows = DbUtil.queryForList(connection, windowQuery, resultSet -> {
            Scheduler.Window window = new Scheduler.Window();
            try {
                window.setWindowName(resultSet.getString("WINDOW_NAME"));
                window.setResourcePlan(resultSet.getString("RESOURCE_PLAN"));
                window.setScheduleName(resultSet.getString("SCHEDULE_NAME"));
                window.setScheduleType(resultSet.getString("SCHEDULE_TYPE"));
                window.setStartDate(resultSet.getTimestamp("START_DATE"));
                window.setEndDate(resultSet.getTimestamp("END_DATE"));
                window.setRepeatInterval(resultSet.getString("REPEAT_INTERVAL"));
                window.setDuration(resultSet.getString("DURATION"));
                window.setEnabled(resultSet.getString("ENABLED").equalsIgnoreCase("TRUE"));
                window.setNextStartDate(resultSet.getTimestamp("NEXT_START_DATE"));
                window.setLastStartDate(resultSet.getTimestamp("LAST_START_DATE"));
                window.setComments(resultSet.getString("COMMENTS"));
            } catch (SQLException ex) {
                log.error("Failed to get window", ex);
                return null;
            }
            return window;
        });
        scheduler.setWindows(windows);

        // Window Groups
        String windowGroupQuery = """
                select
                    t.WINDOW_GROUP_NAME, t.COMMENTS, t.ENABLED, s.WINDOW_NAME
                from %s t
                    inner join %s s
                        on t.WINDOW_GROUP_NAME = s.WINDOW_GROUP_NAME
                """.formatted(dba ? "DBA_SCHEDULER_WINDOW_GROUPS" : "ALL_SCHEDULER_WINDOW_GROUPS",
                dba ? "DBA_SCHEDULER_WINGROUP_MEMBERS" : "ALL_SCHEDULER_WINGROUP_MEMBERS");

        List<Map<String, Object>> windowGroupList = DbUtil.queryForList(connection, windowGroupQuery, resultSet -> {
            Map<String, Object> map = new HashMap<>();
            try {
                map.put("windowGroupName", resultSet.getString("WINDOW_GROUP_NAME"));
                map.put("comments", resultSet.getString("COMMENTS"));
                map.put("enabled", resultSet.getString("ENABLED"));
                map.put("windowName", resultSet.getString("WINDOW_NAME"));
            } catch (SQLException ex) {
                log.error("Failed to get window group", ex);
                return null;
            }
            return map;
        });

        // Each row builds its own WindowGroup key, so rows are merged into one group only where
        // WindowGroup instances compare equal; member names are collected per key with nulls
        // dropped.
        List<Scheduler.WindowGroup> windowGroups = windowGroupList.stream()
                .collect(Collectors.groupingBy(
                        map -> {
                            Scheduler.WindowGroup wg = new Scheduler.WindowGroup();
                            wg.setWindowGroupName((String) map.get("windowGroupName"));
                            wg.setComments((String) map.get("comments"));
                            wg.setEnabled(((String) map.get("enabled")).equalsIgnoreCase("TRUE"));
                            return wg;
                        },
                        Collectors.mapping(
                                map -> (String) map.get("windowName"),
                                Collectors.filtering(Objects::nonNull, Collectors.toList())
                        )
                ))
                .entrySet().stream()
                .map(entry -> {
                    Scheduler.WindowGroup windowGroup = entry.getKey();
                    windowGroup.setMembers(entry.getValue());
                    return windowGroup;
                })
                .toList();
        scheduler.setWindowGroups(windowGroups);

        // Resource Plans
        long count = DbUtil.queryForInt(connection,
                "select count(1) from %s where object_name = 'DBA_RSRC_PLANS' and owner = 'SYS'"
                        .formatted(dba ? "dba_objects" : "all_objects"));

        if (count > 0) {
            // Reads DBA_RSRC_PLANS in both modes, since no ALL_* view is used here.
            String resourcePlanQuery = """
                    select
                        t.PLAN_ID, t.PLAN, t.COMMENTS
                    from DBA_RSRC_PLANS t
                    """;
            List<Scheduler.ResourcePlan> plans = DbUtil.queryForList(connection, resourcePlanQuery, resultSet -> {
                Scheduler.ResourcePlan plan = new Scheduler.ResourcePlan();
                try {
                    plan.setPlanId(resultSet.getLong("PLAN_ID"));
                    plan.setPlanName(resultSet.getString("PLAN"));
                    plan.setComments(resultSet.getString("COMMENTS"));
                } catch (SQLException ex) {
                    log.error("Failed to get resource plan", ex);
                    return null;
                }
                return plan;
            });
            scheduler.setResourcePlans(plans);
        }

        // Job Classes
        String jobClassQuery = """
                select
                    t.JOB_CLASS_NAME, t.LOGGING_LEVEL, t.LOG_HISTORY, t.COMMENTS
                from %s t
                """.formatted(dba ? "DBA_SCHEDULER_JOB_CLASSES" : "ALL_SCHEDULER_JOB_CLASSES");

        List<Scheduler.JobClass> jobClasses = DbUtil.queryForList(connection, jobClassQuery, resultSet -> {
            Scheduler.JobClass jobClass = new Scheduler.JobClass();
            try {
                jobClass.setJobClassName(resultSet.getString("JOB_CLASS_NAME"));
                jobClass.setLoggingLevel(resultSet.getString("LOGGING_LEVEL"));
                jobClass.setLogHistory(resultSet.getLong("LOG_HISTORY"));
                jobClass.setComments(resultSet.getString("COMMENTS"));
            } catch (SQLException ex) {
                log.error("Failed to get job class", ex);
                return null;
            }
            return jobClass;
        });
        scheduler.setJobClasses(jobClasses);

        // Chains
        String chainQuery = """
                select OWNER, CHAIN_NAME, NUMBER_OF_RULES, NUMBER_OF_STEPS, ENABLED, COMMENTS
                from %s
                order by OWNER, CHAIN_NAME
                """.formatted(dba ? "DBA_SCHEDULER_CHAINS" : "ALL_SCHEDULER_CHAINS");
        List<Scheduler.Chain> chains = DbUtil.queryForList(connection, chainQuery, rs -> {
            Scheduler.Chain chain = new Scheduler.Chain();
            try {
                chain.setOwner(rs.getString("OWNER"));
                chain.setChainName(rs.getString("CHAIN_NAME"));
                chain.setNumberOfRules(rs.getInt("NUMBER_OF_RULES"));
                chain.setNumberOfSteps(rs.getInt("NUMBER_OF_STEPS"));
                chain.setEnabled("TRUE".equalsIgnoreCase(rs.getString("ENABLED")));
                chain.setComments(rs.getString("COMMENTS"));
            } catch (SQLException ex) {
                log.error("Failed to get chain", ex);
                return null;
            }
            return chain;
        });

        String chainStepQuery = """
                select OWNER, CHAIN_NAME, STEP_NAME, PROGRAM_OWNER, PROGRAM_NAME, STEP_TYPE,
                    PAUSE, SKIP, RESTART_ON_FAILURE, RESTART_ON_RECOVERY
                from %s
                order by OWNER, CHAIN_NAME, STEP_NAME
                """.formatted(dba ? "DBA_SCHEDULER_CHAIN_STEPS" : "ALL_SCHEDULER_CHAIN_STEPS");
        List<Scheduler.ChainStep> chainSteps = DbUtil.queryForList(connection, chainStepQuery, rs -> {
            Scheduler.ChainStep step = new Scheduler.ChainStep();
            try {
                step.setOwner(rs.getString("OWNER"));
                step.setChainName(rs.getString("CHAIN_NAME"));
                step.setStepName(rs.getString("STEP_NAME"));
                step.setProgramOwner(rs.getString("PROGRAM_OWNER"));
                step.setProgramName(rs.getString("PROGRAM_NAME"));
                step.setStepType(rs.getString("STEP_TYPE"));
                step.setPause("TRUE".equalsIgnoreCase(rs.getString("PAUSE")));
                step.setSkip("TRUE".equalsIgnoreCase(rs.getString("SKIP")));
                step.setRestartOnFailure("TRUE".equalsIgnoreCase(rs.getString("RESTART_ON_FAILURE")));
                step.setRestartOnRecovery("TRUE".equalsIgnoreCase(rs.getString("RESTART_ON_RECOVERY")));
            } catch (SQLException ex) {
                log.error("Failed to get chain step", ex);
                return null;
            }
            return step;
        });

        // Keyed by owner and chain name joined with a dot; on a duplicate key the first chain is
        // kept.
        Map<String, Scheduler.Chain> chainMap = chains.stream()
                .collect(Collectors.toMap(c -> c.getOwner() + "." + c.getChainName(), c -> c, (c1, c2) -> c1));

        chainSteps.stream()
                .filter(Objects::nonNull)
                .forEach(step -> {
                    // Steps whose chain is not in the chain list are dropped; getSteps must return
                    // a mutable list for the add to work.
                    Scheduler.Chain parentChain = chainMap.get(step.getOwner() + "." + step.getChainName());
                    if (parentChain != null) {
                        parentChain.getSteps().add(step);
                    }
                });

        scheduler.setChains(chains);

        // Lists the procedure names of the DBMS_SCHEDULER package visible through the chosen view.
        String procedureQuery = """
                select PROCEDURE_NAME from %s
                where OBJECT_TYPE = 'PACKAGE' and OBJECT_NAME = UPPER('DBMS_SCHEDULER')
                """.formatted(dba ? "DBA_PROCEDURES" : "ALL_PROCEDURES");
        List<String> procedures = DbUtil.queryForList(connection, procedureQuery, rs -> {
            try {
                return rs.getString("PROCEDURE_NAME");
            } catch (SQLException ex) {
                log.error("Failed to get procedure", ex);
                return null;
            }
        });
        scheduler.setProcedures(procedures);

        return ResultGenerator.genOkResult(scheduler);
    }

    /**
     * Falls back to 12 when the driver cannot report the version.
     */
    private int getOracleMajorVersion(Connection connection) {
        try {
            return connection.getMetaData().getDatabaseMajorVersion();
        } catch (SQLException ex) {
            log.warn("Failed to get Oracle major version, defaulting to 12: {}", ex.getMessage());
            return 12;
        }
    }

    /**
     * Reads a LONG-style column through its character stream in 4096-char chunks; a null stream or
     * an IOException falls back to getString.
     */
    private String readLongColumn(ResultSet rs, String columnName) throws SQLException {
        try (Reader reader = rs.getCharacterStream(columnName)) {
            if (reader != null) {
                StringBuilder sb = new StringBuilder();
                char[] buffer = new char[4096];
                int read;
                while ((read = reader.read(buffer)) != -1) {
                    sb.append(buffer, 0, read);
                }
                return sb.toString();
            }
        } catch (IOException e) {
            log.warn("Failed to read LONG column using character stream, falling back to getString: {}", e.getMessage());
        }
        return rs.getString(columnName);
    }

    // Doubles single quotes so a value can be embedded in an SQL string literal
    private static String escapeLiteral(String value) {
        // Null passes through unchanged; e.g. it's becomes it''s.
        return value == null ? null : value.replace("'", "''");
    }
}
