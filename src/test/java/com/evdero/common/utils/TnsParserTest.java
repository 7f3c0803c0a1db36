package com.evdero.common.utils;

import com.evdero.common.dto.DbCfg;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TnsParserTest {

    private static final String TNSNAMES = """
            # production
            PROD, PROD.WORLD =
              (DESCRIPTION =
                (ADDRESS = (PROTOCOL = TCP)(HOST = db1.example.com)(PORT = 1522))
                (CONNECT_DATA = (SERVICE_NAME = prod.example.com))
              )

            IFILE = /etc/oracle/extra.ora

            LEGACY=(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=10.0.0.5))(CONNECT_DATA=(SID=ORCL)))
            """;

    /** The import as DbManager runs it: split the file, then one connection per entry. */
    @Test
    void importsEveryEntryOfATnsnamesFile() {
        List<DbCfg> cfgs = TnsParser.splitConfigs(TNSNAMES).stream().map(TnsParser::parseConfig).toList();

        // The IFILE line yields no connection, so three top-level assignments give two configs.
        assertEquals(2, cfgs.size());
        DbCfg prod = cfgs.get(0);
        assertEquals("01", prod.getDbType());
        // With the alias list "PROD, PROD.WORLD", the first alias becomes the connection name.
        assertEquals("PROD", prod.getDbName());
        // The format is host:port/ followed by the service, and a service keeps its own "/"
        // prefix, so service names show "//".
        assertEquals("db1.example.com:1522//prod.example.com", prod.getDbIdentifier());
        // no PORT: the Oracle Net default; a SID is kept without the service "/" prefix
        assertEquals("10.0.0.5:1521/ORCL", cfgs.get(1).getDbIdentifier());
        assertEquals("LEGACY", cfgs.get(1).getDbName());
    }

    /** Database link hosts are descriptors without alias or Easy Connect strings. */
    @Test
    void parsesDescriptorsAndEasyConnect() {
        assertEquals("h:1600//svc", TnsParser.parseConfig(
                "(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=h)(PORT=1600))(CONNECT_DATA=(SERVICE_NAME=svc)))")
                .getDbIdentifier());
        // Easy Connect without a port gets 1521, the same as a descriptor without PORT.
        assertEquals("dbhost:1521//orclpdb", TnsParser.parseConfig("//dbhost/orclpdb").getDbIdentifier());
    }
}
