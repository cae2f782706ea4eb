/*
 * Groups the chip files that a log entry keeps for one document, each in its logging form. There
 * are fields for the ICAO data groups and their EF.COM, the security object, and the data groups
 * and EF.COM of a driving licence. A field stays null until it is set. Lombok's @Data makes the
 * accessors, equals and hashCode. Because accessor names come from field names, EFCOM and EFSOD
 * give getEFCOM and getEFSOD.
 */
package nl.galtatia.logging.data.lds.datagroups;

import java.io.Serializable;

import lombok.Data;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLDG1;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLDG11;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLDG12;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLDG5;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLEFCOM;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG1;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG11;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG12;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG14;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG15;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG2;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG7;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAOEFCOM;

/**
 * The files of the chip as the log keeps them: ICAO data groups or those of a driving licence.
 */
@Data
public class Document implements Serializable {
    private static final long serialVersionUID = 432101L;

    private ICAODG1 dg1;
    private ICAODG2 dg2;
    private ICAODG7 dg7;
    private ICAODG11 dg11;
    private ICAODG12 dg12;
    private ICAODG14 dg14;
    private ICAODG15 dg15;
    private ICAOEFCOM EFCOM;
    /**
     * This security object field is the only one without an ICAO or driving licence type.
     */
    private EFSOD EFSOD;
    private EDLDG1 edldg1;
    private EDLDG5 edldg5;
    private EDLDG11 edldg11;
    private EDLDG12 edldg12;
    private EDLEFCOM edlEFCOM;
}
