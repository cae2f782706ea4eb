package nl.galtatia.mrtd;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Logger;

import org.jmrtd.lds.ActiveAuthenticationInfo;
import org.jmrtd.lds.ChipAuthenticationInfo;
import org.jmrtd.lds.ChipAuthenticationPublicKeyInfo;
import org.jmrtd.lds.PACEInfo;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.TerminalAuthenticationInfo;

/**
 * Util class for getting and processing SecurityInfo objects.
 */
public final class SecurityInfoUtil {

    private static final Logger LOGGER = Logger.getLogger("nl.galtatia");

    private SecurityInfoUtil() {
        // Suppress default constructor for noninstantiability
    }

    /**
     * Given the set of SecurityInfo objects return the ones that are of type {@code ChipAuthenticationPublicKeyInfo}.
     *
     * @param securityInfos is the full collection of SecurityInfo objects
     * @return the sublist of {@code ChipAuthenticationPublicKeyInfo} objects
     */
    public static List<ChipAuthenticationPublicKeyInfo> getChipAuthenticationPublicKeyInfos(Collection<SecurityInfo> securityInfos) {
        // A null input yields an empty list rather than null. The same holds for the other type
        // filters below.
        List<ChipAuthenticationPublicKeyInfo> result = new ArrayList<>();
        if (securityInfos == null) { return result; }
        for (SecurityInfo securityInfo: securityInfos) {
             // instanceof also matches subclasses, and null elements fail the test, so they are
             // never added.
             if (securityInfo instanceof ChipAuthenticationPublicKeyInfo) {
                 ChipAuthenticationPublicKeyInfo chipAuthPublicKeyInfo = (ChipAuthenticationPublicKeyInfo)securityInfo;
                 result.add(chipAuthPublicKeyInfo);
             }
        }
        return result;
    }

    /**
     * Given the set of SecurityInfo objects return the ones that are of type {@code ChipAuthenticationInfo}.
     *
     * @param securityInfos is the full collection of SecurityInfo objects
     * @return the sublist of {@code ChipAuthenticationInfo} objects
     */
    public static List<ChipAuthenticationInfo> getChipAuthenticationInfos(Collection<SecurityInfo> securityInfos) {
        List<ChipAuthenticationInfo> result = new ArrayList<ChipAuthenticationInfo>();
        if (securityInfos == null) { return result; }
        for (SecurityInfo securityInfo: securityInfos) {
            if (securityInfo instanceof ChipAuthenticationInfo) {
                ChipAuthenticationInfo chipAuthenticationInfo = (ChipAuthenticationInfo)securityInfo;
                result.add(chipAuthenticationInfo);
            }
        }
        return result;
    }

    /**
     * Given the set of SecurityInfo objects return the ones that are of type {@code TerminalAuthenticationInfo}.
     *
     * @param securityInfos is the full collection of SecurityInfo objects
     * @return the sublist of {@code TerminalAuthenticationInfo} objects
     */
    public static List<TerminalAuthenticationInfo> getTerminalAuthenticationInfos(Collection<SecurityInfo> securityInfos) {
        List<TerminalAuthenticationInfo> result = new ArrayList<TerminalAuthenticationInfo>();
        if (securityInfos == null) { return result; }
        for (SecurityInfo securityInfo: securityInfos) {
            if (securityInfo instanceof TerminalAuthenticationInfo) {
                TerminalAuthenticationInfo terminalAuthenticationInfo = (TerminalAuthenticationInfo)securityInfo;
                result.add(terminalAuthenticationInfo);
            }
        }
        return result;
    }

    /**
     * Given the set of SecurityInfo objects return the ones that are of type {@code PACEInfo}.
     *
     * @param securityInfos is the full collection of SecurityInfo objects
     * @return the sublist of {@code PACEInfo} objects
     */
    public static List<PACEInfo> getPACEInfos(Collection<SecurityInfo> securityInfos) {
        List<PACEInfo> result = new ArrayList<PACEInfo>();
        if (securityInfos == null) { return result; }
        for (SecurityInfo securityInfo: securityInfos) {
            if (securityInfo instanceof PACEInfo) {
                PACEInfo paceInfo = (PACEInfo)securityInfo;
                result.add(paceInfo);
            }
        }
        return result;
    }

    /**
     * Given the set of SecurityInfo objects return the ones that are of type {@code ActiveAuthenticationInfo}.
     *
     * @param securityInfos is the full collection of SecurityInfo objects
     * @return the sublist of {@code ActiveAuthenticationInfo} objects
     */
    public static List<ActiveAuthenticationInfo> getActiveAuthenticationInfos(Collection<SecurityInfo> securityInfos) {
        List<ActiveAuthenticationInfo> result = new ArrayList<ActiveAuthenticationInfo>();
        if (securityInfos == null) { return result; }
        for (SecurityInfo securityInfo: securityInfos) {
            if (securityInfo instanceof ActiveAuthenticationInfo) {
                ActiveAuthenticationInfo securityInfo2 = (ActiveAuthenticationInfo)securityInfo;
                result.add(securityInfo2);
            }
        }
        return result;
    }

    /**
     * Returns the {@code ChipAuthenticationPublicKeyInfo} for the given {@code keyId} from the given {@code Collection}.
     *
     * @param keyId the key id
     * @param securityInfos the collection of {@code ChipAuthenticationPublicKeyInfo} objects
     *
     * @return the corresponding {@code ChipAuthenticationPublicKeyInfo} object
     */
    public static ChipAuthenticationPublicKeyInfo getChipAuthenticationPublicKeyInfo(BigInteger keyId, Collection<? extends SecurityInfo> securityInfos) {
        // The collection must not be null, since it is iterated directly. Entries of other
        // SecurityInfo types are skipped.
        for (SecurityInfo securityInfo: securityInfos) {
            if (!(securityInfo instanceof ChipAuthenticationPublicKeyInfo)) {
                continue;
            } else {
                ChipAuthenticationPublicKeyInfo chipAuthInfo = (ChipAuthenticationPublicKeyInfo)securityInfo;
                // A null keyId matches any key id, so the first ChipAuthenticationPublicKeyInfo in
                // iteration order is returned.
                if (keyId == null || keyId.equals(chipAuthInfo.getKeyId())) {
                    return chipAuthInfo;
                }
            }
        }

        // Reached when no entry matches. Callers get null rather than an exception and must check
        // for it.
        LOGGER.warning("No ChipAuthenticationPublicKeyInfo found for keyId " + keyId);
        return null;
    }

    /**
     * Returns the {@code ChipAuthenticationInfo} for the given {@code keyId} from the given {@code Collection}.
     *
     * @param keyId the key id
     * @param securityInfos the collection of {@code ChipAuthenticationInfo} objects
     *
     * @return the corresponding {@code ChipAuthenticationInfo} object
     */
    public static ChipAuthenticationInfo getChipAuthenticationInfo(BigInteger keyId, Collection<? extends SecurityInfo> securityInfos) {
        for (SecurityInfo securityInfo: securityInfos) {
            if (!(securityInfo instanceof ChipAuthenticationInfo)) {
                continue;
            } else {
                ChipAuthenticationInfo chipAuthInfo = (ChipAuthenticationInfo)securityInfo;
                // A null keyId matches any key id, so the first ChipAuthenticationInfo in
                // iteration order is returned.
                if (keyId == null || keyId.equals(chipAuthInfo.getKeyId())) {
                    return chipAuthInfo;
                }
            }
        }

        // Reached when no entry matches. Callers get null rather than an exception and must check
        // for it.
        LOGGER.warning("No ChipAuthenticationInfo found for keyId " + keyId);
        return null;
    }

    /**
     * Gets the CVCA file id to select for EAC.
     *
     * @param securityInfos a security infos object
     *
     * @return the CVCA file id to select for EAC
     */
    public static short getCVCAFID(Collection<SecurityInfo> securityInfos) {
        /* 284 (0x011C) is the default CVCA file id. */
        if (securityInfos == null) { return 284; }

        // Only version 1 Terminal Authentication infos are considered, and the first one with a
        // non-negative file id wins. A negative file id is skipped.
        List<TerminalAuthenticationInfo> taInfos = getTerminalAuthenticationInfos(securityInfos);
        for (TerminalAuthenticationInfo taInfo: taInfos) {

            int version = taInfo.getVersion();
            if (version == 1) {
                int fid = taInfo.getFileId();
                if (fid >= 0) {
                    // The int file id is narrowed to short, so only its low 16 bits are kept.
                    return (short)fid;
                }
            }
        }

        // Also returned when no TerminalAuthenticationInfo qualifies, including an empty
        // collection.
        return 284;
    }

    /**
     * Finds the {@code ChipAuthenticationInfo} object in the {@code securityInfos} collection which
     * has the most preferred symmetric cipher algorithm.
     *
     * @param securityInfos the security info collection
     * @param symmetricCiphers list of preferred algorithms
     * @param agreementAlgs list of preferred keyagreement schemes
     *
     * @return the preferred {@code ChipAuthenticationInfo} object
     */
    public static ChipAuthenticationInfo getPreferredChipAuthenticationInfo(Collection<SecurityInfo> securityInfos, ReaderConfig.SymmetricCipherPreferredOrder symmetricCiphers, ReaderConfig.AgreementTypePreferredOrder agreementAlgs) {
        Collection<ChipAuthenticationInfo> chipAuthInfos = getChipAuthenticationInfos(securityInfos);
        // Null or empty input yields null, so infos.get(0) below always has at least one element.
        if (chipAuthInfos == null || chipAuthInfos.isEmpty()) { return null; }
        List<ChipAuthenticationInfo> infos;
        // The filter always returns a fresh ArrayList, so sorting it in place does not disturb the
        // caller's collection.
        if (chipAuthInfos instanceof List) {
            infos = (List<ChipAuthenticationInfo>)chipAuthInfos;
        } else {
            infos = new ArrayList<ChipAuthenticationInfo>(chipAuthInfos);
        }
        ChipAuthenticationInfoComparator comparator = new ChipAuthenticationInfoComparator(symmetricCiphers, agreementAlgs);
        // The comparator puts preferred entries first, so the head of the sorted list is the
        // choice. The sort is stable, so entries that compare as 0 keep their input order.
        Collections.sort(infos, comparator);
        return infos.get(0);
    }

    /**
     * Finds the {@code ChipAuthenticationPublicKeyInfo} object in the {@code securityInfos} collection which
     * has the most preferred keyagreement algorithm.
     *
     * @param securityInfos the security info collection
     * @param agreementAlgs list of preferred keyagreement schemes
     *
     * @return the preferred {@code ChipAuthenticationPublicKeyInfo} object
     */
    public static ChipAuthenticationPublicKeyInfo getPreferredChipAuthenticationPublicKeyInfo(Collection<SecurityInfo> securityInfos, ReaderConfig.AgreementTypePreferredOrder agreementAlgs) {
        Collection<ChipAuthenticationPublicKeyInfo> chipAuthInfos = getChipAuthenticationPublicKeyInfos(securityInfos);
        // Null or empty input yields null, so infos.get(0) below is never out of range.
        if (chipAuthInfos == null || chipAuthInfos.isEmpty()) { return null; }
        List<ChipAuthenticationPublicKeyInfo> infos;
        if (chipAuthInfos instanceof List) {
            infos = (List<ChipAuthenticationPublicKeyInfo>)chipAuthInfos;
        } else {
            infos = new ArrayList<ChipAuthenticationPublicKeyInfo>(chipAuthInfos);
        }
        ChipAuthenticationPublicKeyInfoComparator comparator = new ChipAuthenticationPublicKeyInfoComparator(agreementAlgs);
        // The entry with the preferred key agreement algorithm sorts first. Ties keep their input
        // order.
        Collections.sort(infos, comparator);
        return infos.get(0);
    }

    /**
     * Finds the {@code PACEInfo} object in the {@code securityInfos} collection which
     * has the most preferred mapping algorithm.
     *
     * @param securityInfos the security info collection
     * @param mappingTypes list of preferred mapping algorithms
     * @param agreementAlgs list of preferred keyagreement schemes
     *
     * @return the preferred {@code PACEInfo} object
     */
    public static PACEInfo getPreferredPACEInfo(Collection<SecurityInfo> securityInfos, ReaderConfig.PACEMappingPreferredOrder mappingTypes, ReaderConfig.AgreementTypePreferredOrder agreementAlgs) {
        Collection<PACEInfo> paceInfos = getPACEInfos(securityInfos);
        // Null or empty input yields null, so infos.get(0) below is never out of range.
        if (paceInfos == null || paceInfos.isEmpty()) { return null; }
        List<PACEInfo> infos;
        if (paceInfos instanceof List) {
            infos = (List<PACEInfo>)paceInfos;
        } else {
            infos = new ArrayList<>(paceInfos);
        }
        PaceInfoComparator comparator = new PaceInfoComparator(mappingTypes, agreementAlgs);
        // Mapping type is ranked first and agreement algorithm second. Ties keep their input
        // order.
        Collections.sort(infos, comparator);
        return infos.get(0);
    }

    /**
     * Choose a object according to a preference list.
     *
     * @param prefMostPreferred preferred value
     * @param prefLessPreferred second best value
     * @param left left object
     * @param right right object
     *
     * @return -1, 0, or 1 see {@link Comparator}
     */
    private static int choosePreferred(Object prefMostPreferred, Object prefLessPreferred, Object left, Object right) {
        // Equal values tie before any preference is checked, so two equal unknown values give 0
        // without a warning.
        if (left.equals(right)) { return 0; }

        // Only two of the possible values are named. Matching the most preferred one sorts first,
        // and matching the less preferred one sorts last. For a three-way order such as GM over
        // CAM over IM, passing GM and IM leaves CAM in the middle. For example, CAM against IM
        // gives -1 because IM is less preferred.
        if (prefMostPreferred.equals(left)) {
            return -1;
        } else if (prefMostPreferred.equals(right)) {
            return 1;
        } else if (prefLessPreferred.equals(left)) {
            // Here left is the less preferred value and right is neither value, so right sorts
            // before left.
            return 1;
        } else if (prefLessPreferred.equals(right)) {
            return -1;
        } else {
            // Neither value is one of the two named preferences, so they are treated as equal.
            LOGGER.warning("Cannot compare " + left + " with " + right);
            return 0;
        }
    }

    /**
     * Compares pace info entries based on mapping and keyagreement algorithms.
     */
    private static class PaceInfoComparator implements Serializable, Comparator {

        private ReaderConfig.PACEMappingPreferredOrder mappingOrder;
        private ReaderConfig.AgreementTypePreferredOrder agreementOrder;

        PaceInfoComparator(ReaderConfig.PACEMappingPreferredOrder mappingTypePreferredOrder, ReaderConfig.AgreementTypePreferredOrder agreementTypePreferredOrder) {
            this.mappingOrder = mappingTypePreferredOrder;
            this.agreementOrder = agreementTypePreferredOrder;
        }

        @Override
        public int compare(Object o1, Object o2) {
            PACEInfo i1 = (PACEInfo)o1;
            PACEInfo i2 = (PACEInfo)o2;
            return comparePaceInfos(i1, i2);
        }

        /**
         * Compares two pace info entries based on mapping and keyagreement algorithms.
         *
         * @param pi1 first entry
         * @param pi2 second entry
         *
         * @return -1, 0, or 1 see {@link Comparator}
         */
        public int comparePaceInfos(PACEInfo pi1, PACEInfo pi2) {
            // Null entries sort after non-null ones.
            if (pi1 != null && pi2 == null) {
                return -1;
            } else if (pi1 == null && pi2 != null) {
                return 1;
            } else if (pi1 == null && pi2 == null) {
                return 0;
            }

            /*
             * If mapping types not equal, order according to mappingOrder.
             * Otherwise, for equal mapping type go on to compare agreement algs.
             */
            PACEInfo.MappingType mapping1 = PACEInfo.toMappingType(pi1.getObjectIdentifier());
            PACEInfo.MappingType mapping2 = PACEInfo.toMappingType(pi2.getObjectIdentifier());
            // The agreement algorithm only breaks ties between equal mapping types. With an
            // unexpected agreement order, the switch falls through to the mapping comparison
            // below.
            if (mapping1 == mapping2) {
                /*
                 * If agreement algs not equal, order according to agreementOrder.
                 * Otherwise, for equal agreement algs return 0.
                 */
                String agreement1 = PACEInfo.toKeyAgreementAlgorithm(pi1.getObjectIdentifier());
                String agreement2 = PACEInfo.toKeyAgreementAlgorithm(pi2.getObjectIdentifier());
                // choosePreferred returns 0 when both algorithms are equal, so fully matching
                // entries tie.
                switch(agreementOrder) {
                case PREFER_ECDH_OVER_DH:
                    return choosePreferred("ECDH", "DH", agreement1, agreement2);
                case PREFER_DH_OVER_ECDH:
                    return choosePreferred("DH", "ECDH", agreement1, agreement2);
                default:
                    LOGGER.warning("Unexpected agreement type preferred order: " + agreementOrder);
                }
            }

            // Each case names the most and least preferred mapping types, and the third type ranks
            // between them.
            switch(mappingOrder)           {
            case PREFER_GM_OVER_CAM_OVER_IM:
                return choosePreferred(PACEInfo.MappingType.GM, PACEInfo.MappingType.IM, mapping1, mapping2);
            case PREFER_IM_OVER_CAM_OVER_GM:
                return choosePreferred(PACEInfo.MappingType.IM, PACEInfo.MappingType.GM, mapping1, mapping2);
            case PREFER_GM_OVER_IM_OVER_CAM:
                return choosePreferred(PACEInfo.MappingType.GM, PACEInfo.MappingType.CAM, mapping1, mapping2);
            case PREFER_IM_OVER_GM_OVER_CAM:
                return choosePreferred(PACEInfo.MappingType.IM, PACEInfo.MappingType.CAM, mapping1, mapping2);
            case PREFER_CAM_OVER_GM_OVER_IM:
                return choosePreferred(PACEInfo.MappingType.CAM, PACEInfo.MappingType.IM, mapping1, mapping2);
            case PREFER_CAM_OVER_IM_OVER_GM:
                return choosePreferred(PACEInfo.MappingType.CAM, PACEInfo.MappingType.GM, mapping1, mapping2);
            default:
                LOGGER.warning("Unexpected mapping preferred order: " + mappingOrder);
                LOGGER.warning("Cannot compare " + pi1 + " with " + pi2);
                return 0;
            }
        }
    }

    /**
     * Compares chip authentication public key info based on keyagreement algorithm.
     */
    private static class ChipAuthenticationPublicKeyInfoComparator implements Serializable, Comparator {

        private ReaderConfig.AgreementTypePreferredOrder agreementOrder;

        public ChipAuthenticationPublicKeyInfoComparator(ReaderConfig.AgreementTypePreferredOrder agreementOrder) {
            this.agreementOrder = agreementOrder;
        }

        @Override
        public int compare(Object o1, Object o2) {
            ChipAuthenticationPublicKeyInfo i1 = (ChipAuthenticationPublicKeyInfo)o1;
            ChipAuthenticationPublicKeyInfo i2 = (ChipAuthenticationPublicKeyInfo)o2;
            return compareKeyInfos(i1, i2);
        }

        /**
         * Compares two chip authentication public key info based on keyagreement algorithm.
         *
         * @param i1 first entry
         * @param i2 second entry
         *
         * @return -1, 0, or 1 see {@link Comparator}
         */
        public int compareKeyInfos(ChipAuthenticationPublicKeyInfo i1, ChipAuthenticationPublicKeyInfo i2) {
            /*
             * If agreement algs not equal, order according to agreementOrder.
             * Otherwise, for equal agreement algs return 0.
             */
            String agreement1 = ChipAuthenticationPublicKeyInfo.toKeyAgreementAlgorithm(i1.getObjectIdentifier());
            String agreement2 = ChipAuthenticationPublicKeyInfo.toKeyAgreementAlgorithm(i2.getObjectIdentifier());
            switch(agreementOrder) {
            case PREFER_ECDH_OVER_DH:
                return choosePreferred("ECDH", "DH", agreement1, agreement2);
            case PREFER_DH_OVER_ECDH:
                return choosePreferred("DH", "ECDH", agreement1, agreement2);
            default:
                LOGGER.warning("Cannot compare. Unexpected agreement type preferred order: " + agreementOrder);
                return 0;
            }
        }
    }

    /**
     * Compares chip authentication entries according to cipher and keyagreement algorithm.
     */
    private static class ChipAuthenticationInfoComparator implements Serializable, Comparator {

        private ReaderConfig.SymmetricCipherPreferredOrder cipherOrder;
        private ReaderConfig.AgreementTypePreferredOrder agreementOrder;

        public ChipAuthenticationInfoComparator(ReaderConfig.SymmetricCipherPreferredOrder symmetricCipherPreferredOrder, ReaderConfig.AgreementTypePreferredOrder agreementTypePreferredOrder) {
            this.cipherOrder = symmetricCipherPreferredOrder;
            this.agreementOrder = agreementTypePreferredOrder;
        }

        @Override
        public int compare(Object o1, Object o2) {
            ChipAuthenticationInfo i1 = (ChipAuthenticationInfo)o1;
            ChipAuthenticationInfo i2 = (ChipAuthenticationInfo)o2;
            return compareChipInfos(i1, i2);
        }

        /**
         * Compares chip authentication entries according to cipher and keyagreement algorithm.
         *
         * @param i1 first entry
         * @param i2 second entry
         *
         * @return -1, 0, or 1 see {@link Comparator}
         */
        public int compareChipInfos(ChipAuthenticationInfo i1, ChipAuthenticationInfo i2) {
            // Null entries sort after non-null ones.
            if (i1 != null && i2 == null) {
                return -1;
            } else if (i1 == null && i2 != null) {
                return 1;
            } else if (i1 == null && i2 == null) {
                return 0;
            }

            String oid1 = i1.getObjectIdentifier();
            String oid2 = i2.getObjectIdentifier();
            String agreement1 = ChipAuthenticationInfo.toKeyAgreementAlgorithm(oid1);
            String agreement2 = ChipAuthenticationInfo.toKeyAgreementAlgorithm(oid2);
            // The cipher only breaks ties between equal agreement algorithms. With an unexpected
            // cipher order, the code falls through to the agreement comparison, which then returns
            // 0 because the agreements are equal.
            if (agreement1.equals(agreement2)) {
                /*
                 * While agreement algs equal, order according to cipherOrder.
                 */
                String cipher1 = ChipAuthenticationInfo.toCipherAlgorithm(oid1);
                String cipher2 = ChipAuthenticationInfo.toCipherAlgorithm(oid2);
                switch(cipherOrder) {
                case PREFER_AES_OVER_DESEDE:
                    return choosePreferred("AES", "DESede", cipher1, cipher2);
                case PREFER_DESEDE_OVER_AES:
                    return choosePreferred("DESede", "AES", cipher1, cipher2);
                default:
                    LOGGER.warning("Unexpected cipher algorithm preferred order: " + cipherOrder);
                }
            }

            /* Determine order according to key agreement alg. */
            switch (agreementOrder) {
            case PREFER_ECDH_OVER_DH:
                return choosePreferred("ECDH", "DH", agreement1, agreement2);
            case PREFER_DH_OVER_ECDH:
                return choosePreferred("DH", "ECDH", agreement1, agreement2);
            default:
                LOGGER.warning("Unexpected agreement type preferred order: " + agreementOrder);
            }

            // Reached only when the agreement order is unexpected.
            LOGGER.warning("Cannot compare " + i1 + " with " + i2);
            return 0;
        }
    }
}
