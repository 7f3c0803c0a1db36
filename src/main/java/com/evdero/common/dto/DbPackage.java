/*
 * Describes a database package as a DbObject whose type is fixed to PACKAGE when it is built,
 * holding the package DDL and its list of routines. Each DbRoutine is itself a DbObject whose type
 * the caller chooses, and it carries arguments, a body and an optional return description.
 * McpField annotations give every data field a description. Lombok supplies the accessors, and
 * equality includes the inherited DbObject state.
 */
package com.evdero.common.dto;

import com.evdero.common.enums.ObjectType;
import com.evdero.common.utils.McpField;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
public class DbPackage extends DbObject {

    @Serial
    private static final long serialVersionUID = -2586918944406684118L;

    @McpField(description = "Package definition DDL", example = "\"CREATE PACKAGE...\"")
    private String definition;
    @McpField(description = "List of procedures and functions in package", example = "[]")
    private List<DbRoutine> routines;

    public DbPackage() {
        // Setting the type in the constructor means callers never set PACKAGE themselves.
        super.setObjectType(ObjectType.PACKAGE);
    }

    /**
     * There is no no-argument constructor, so each routine must be created with its ObjectType.
     */
    @Getter
    @Setter
    @ToString
    @EqualsAndHashCode(callSuper = true)
    public static class DbRoutine extends DbObject {
        @Serial
        private static final long serialVersionUID = -3461315519296120799L;

        // Object name without the parenthesized argument list, brackets, spaces, commas and dots
        public String getRawName() {
            // For example, "CALC(A NUMBER, B DATE)" becomes "CALC", while "PKG.FN" becomes "PKGFN"
            // because dots are stripped. For a nested "F(a(b))", the first regex stops at the
            // first closing bracket and leaves ")", which the second pass removes. A null object
            // name makes this throw NullPointerException.
            return getObjectName().replaceAll("\\([^)]*\\)", "").replaceAll("[() ,.]", "").trim();
        }

        @McpField(description = "Arguments (parameters) for the routine", example = "[]")
        private List<DbArgument> arguments;
        @McpField(description = "Routine body definition", example = "\"PROCEDURE...\"")
        private String definition;
        @McpField(description = "Return type information (null for procedures)", example = "{\"type\": \"NUMERIC\", \"comment\": \"The calculated value\"}")
        private RoutineResult result;
        /**
         * This is a primitive boolean, so it is false unless set.
         */
        @McpField(description = "if this function is from local cache(will with brackets)")
        private boolean fromCache;

        public DbRoutine(ObjectType objectType) {
            super.setObjectType(objectType);
        }

        /**
         * Equality compares all six argument fields, so two entries that differ only in position
         * or sequence are unequal.
         */
        @Getter
        @Setter
        @ToString
        @EqualsAndHashCode
        public static class DbArgument implements Serializable {

            @Serial
            private static final long serialVersionUID = -5163048633094149378L;

            @McpField(description = "Argument/parameter name", example = "\"P_DEPTNO\"")
            private String argumentName;
            @McpField(description = "Data type of argument", example = "\"NUMBER\"")
            private String dataType;
            @McpField(description = "Direction: IN, OUT, or INOUT", example = "\"IN\"")
            private String inOut;
            @McpField(description = "Argument position in Parameter list", example = "1")
            private Integer position;
            @McpField(description = "Sequence number for arguments", example = "1")
            private Integer sequence;
            @McpField(description = "Comment/description for the argument", example = "\"Department number\"")
            private String comment;
        }

        @Getter
        @Setter
        @ToString
        @EqualsAndHashCode
        public static class RoutineResult implements Serializable {

            @Serial
            private static final long serialVersionUID = -1515372398930135222L;

            @McpField(description = "Return data type", example = "\"NUMERIC(18,4)\"")
            private String type;
            @McpField(description = "Description of return value", example = "\"The calculated tax amount\"")
            private String comment;
        }
    }
}
