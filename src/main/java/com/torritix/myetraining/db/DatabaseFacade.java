/*
 * Gives callers one entry point to the app's per-user tables by holding one instance of each table
 * helper and combining their calls. It seeds a new user's data in a fixed order: user row,
 * parameters, trainers, statistics, then the trainer link and the heart-rate and power zones. It
 * also syncs the trainer table with the bundled trainer list, searches and sorts history records,
 * tracks trial time across login and logout, resets upload flags, and derives zone bounds and
 * program averages from stored values. All methods use the single process-wide instance from
 * getInstance.
 */
package com.torritix.myetraining.db;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.Challenge;
import com.torritix.myetraining.entities.CourseMap;
import com.torritix.myetraining.entities.FailedTransaction;
import com.torritix.myetraining.entities.HeartRateZone;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.PowerZone;
import com.torritix.myetraining.entities.Program;
import com.torritix.myetraining.entities.Statistics;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.parser.json.ProgramParser;
import com.torritix.myetraining.parser.json.TrainerListParser;
import com.torritix.myetraining.real.RealMap;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class DatabaseFacade {

    private static DatabaseFacade instance;

    /**
     * The instance is created lazily on the first call and keeps only the application context, so
     * it can outlive any activity that asks for it.
     */
    public static DatabaseFacade getInstance(Context context) {

        if (instance == null) {
            instance = new DatabaseFacade(context.getApplicationContext());
        }

        return instance;
    }

    private final Context context;
    private final ChallengeHelper challengeHelper;
    private final FailedTransactionHelper failedTransactionHelper;
    private final CourseMapHelper courseMapHelper;
    private final HeartRateZoneHelper hrZoneHelper;
    private final HistoryHelper historyHelper;
    private final ParametersHelper parametersHelper;
    private final ProgramHelper programHelper;
    private final PowerZoneHelper powerZoneHelper;
    private final StatisticsHelper statisticsHelper;
    private final TrainerHelper trainerHelper;
    private final UserHelper userHelper;

    private DatabaseFacade(Context context) {

        this.context = context;
        courseMapHelper = CourseMapHelper.getInstance(context);
        failedTransactionHelper = FailedTransactionHelper.getInstance(context);
        historyHelper = HistoryHelper.getInstance(context);
        parametersHelper = ParametersHelper.getInstance(context);
        programHelper = ProgramHelper.getInstance(context);
        statisticsHelper = StatisticsHelper.getInstance(context);
        trainerHelper = TrainerHelper.getInstance(context);
        userHelper = UserHelper.getInstance(context);
        challengeHelper = ChallengeHelper.getInstance(context);
        hrZoneHelper = HeartRateZoneHelper.getInstance(context);
        powerZoneHelper = PowerZoneHelper.getInstance(context);
    }

    /**
     * Course map names come before program names, and duplicates are kept.
     */
    public List<String> getPossibleTrainingNames(User user) {

        final List<String> names = new ArrayList<>();
        names.addAll(courseMapHelper.getCourseMapNames(user.getId()));
        names.addAll(programHelper.getProgramNames(user.getId()));
        return names;
    }

    /**
     * Adds one statistics row dated now, with type 7 and time 1; incrementGpsDataImport does the
     * same with type 6.
     */
    public void incrementDataExport(User user) {

        Statistics.Row row = new Statistics.Row();
        row.setDate(new Date());
        row.setTime(1);
        row.setType(7);
        statisticsHelper.createStatisticsRow(row, user.getId());
    }

    public void incrementGpsDataImport(User user) {

        Statistics.Row row = new Statistics.Row();
        row.setDate(new Date());
        row.setTime(1);
        row.setType(6);
        statisticsHelper.createStatisticsRow(row, user.getId());
    }

    /**
     * Locale.equals compares country and variant as well as language, so only the five
     * bare-language locales are kept as they are. For example, fr_FR is not equal to Locale.FRENCH
     * and falls through to English, while any Spanish or Dutch locale, such as es_MX, becomes the
     * bare language locale. A null locale also becomes English.
     */
    private Locale normalizeLocale(Locale locale) {

        final Locale normalizedLocale;
        if (locale != null) {
            if (locale.equals(Locale.ENGLISH)
                    || locale.equals(Locale.FRENCH)
                    || locale.equals(Locale.GERMAN)
                    || locale.equals(Locale.JAPANESE)
                    || locale.equals(Locale.ITALIAN)) {
                normalizedLocale = locale;
            } else if (locale.getLanguage().equals("es")) {
                normalizedLocale = new Locale("es");
            } else if (locale.getLanguage().equals("nl")) {
                normalizedLocale = new Locale("nl");
            } else {
                normalizedLocale = Locale.ENGLISH;
            }

        } else {
            normalizedLocale = Locale.ENGLISH;
        }
        return normalizedLocale;
    }

    /**
     * Fills in defaults on the caller's Parameters object before saving it. The locale is derived
     * from the device only when it is missing, and the wheel, gear and sensor settings are always
     * overwritten. Max heart rate is set to 220 minus age only when an age is known and no max is
     * given; for example, age 40 gives 180, and Math.max keeps ages over 220 at 0.
     */
    private void initializeParametersTable(User user, Parameters parameters) {

        final long userId = user.getId();
        if (parameters.getLocale() == null) {
            final Locale defaultLocale = normalizeLocale(Locale.getDefault());
            parameters.setLocale(defaultLocale);
        }

        parameters.setModificationDate(new Date());
        parameters.setCircumference(2070);
        parameters.setChainringTeeth(53);
        parameters.setCogTeeth(12);
        parameters.setBeltSensorType(Constants.SensorType.ANT);
        parameters.setTrainerSensorType(Constants.SensorType.ANT);
        parameters.setCadenceSensorType(Constants.SensorType.ANT);
        parameters.setPowerSensorType(Constants.SensorType.ANT);

        if (parameters.getAge() > 0 && parameters.getMaxHeartRate() == 0) {
            parameters.setMaxHeartRate(Math.max(0, 220 - parameters.getAge()));
        }

        if (parameters.getPedalingNumber() == 0) {
            parameters.setPedalingNumber(3);
        }

        if (parameters.getPedalingMinimumResistance() <= 0) {
            parameters.setPedalingMinimumResistance(10.0);
        }

        // Three default colours are requested, matching the default pedaling number set just
        // above.
        if (parameters.getPedalingColors() == null || parameters.getPedalingColors().length == 0) {
            final String[] defaultColors = Utils.getInstance(context).getPedalingDefaultColors(3);
            parameters.setPedalingColors(defaultColors);
        }

        // The row is read back after creation only so that a failed insert gets logged; the method
        // carries on either way.
        parametersHelper.createParameters(parameters, userId);
        if (parametersHelper.getParameters(userId) == null) {
            Logging.warning("Parameters were not created");
        }
    }

    /**
     * Reuses the device UUID the statistics helper already has, so that every user on the device
     * shares it, and creates a random one only when none exists. The version field holds the
     * Android SDK level as text.
     */
    private void initializeStatisticsTable(User user) {

        final Statistics statistics = new Statistics();
        statistics.setDeviceType("Android");
        final String deviceUuid = statisticsHelper.getDeviceUuid();
        statistics.setDeviceUuid(deviceUuid != null? deviceUuid : UUID.randomUUID().toString());
        statistics.setVersion(Integer.toString(Build.VERSION.SDK_INT));
        statisticsHelper.createStatistics(statistics, user.getId());
    }

    /**
     * Seeds the trainer table from the parsed list only when the user has no trainers yet. The
     * list is parsed even when nothing gets inserted.
     */
    private void initializeTrainerTable(User user) {

        final long userId = user.getId();
        final TrainerListParser parser = new TrainerListParser(context);
        final List<TrainerListParser.TrainerWithUnits> trainers = parser.getTrainerList();

        if (trainerHelper.getTrainerCount(userId) == 0) {
            Logging.debug("Inizializza la tabella dei trainer");
            for (Trainer trainer : trainers) {
                // For type 2 trainers, P1 to P3 are taken from a RealMap built from that trainer
                // before it is stored.
                if (trainer.getType() == 2) {
                    final RealMap realMap = RealMap.newInstance(trainer, context);
                    trainer.setP1(realMap.getP1());
                    trainer.setP2(realMap.getP2());
                    trainer.setP3(realMap.getP3());
                }

                trainerHelper.createTrainer(trainer, userId);
            }
        }
    }

    /**
     * Creates one Program per default definition. Total work adds up duration times 60 times power
     * for each segment, and total minutes adds up the durations. For example, segments of 5
     * minutes at 100 and 10 minutes at 200 give 30000 + 120000 = 150000 work and 15 minutes.
     */
    public void initializeProgramTable(User user) {

        Logging.verbose("Inizializza la tabella dei programmi di default");
        final ProgramParser parser = new ProgramParser(context);
        final List<ProgramParser.DefaultProgram> programs = parser.getPrograms();

        for (ProgramParser.DefaultProgram definition : programs) {
            final List<ProgramParser.Segment> segments = definition.getSegments();

            int programTotalWork = 0;
            int programTotalMinutes = 0;
            for (ProgramParser.Segment segmentDefinition : segments) {
                programTotalWork += (segmentDefinition.getDuration() * 60) * segmentDefinition.getPower();
                programTotalMinutes += segmentDefinition.getDuration();
            }

            final Program newProgram = new Program();
            newProgram.setName(context.getResources().getString(R.string.program) + " #" + definition.getNumber());
            newProgram.setModifyDate(new Date());
            newProgram.setTotalWork(programTotalWork);
            newProgram.setTotalMinutes(programTotalMinutes);
            programHelper.createProgram(newProgram, user.getId());

            final List<Program.Segment> converted = new ArrayList<>();
            for (ProgramParser.Segment origin : segments) {
                final Program.Segment segment = new Program.Segment();
                segment.setDuration(origin.getDuration());
                segment.setIndex(origin.getNumber());
                segment.setPower(origin.getPower());
                converted.add(segment);
            }

            // The segments are stored under newProgram.getId(), which is read after createProgram,
            // so the program has to be created before its segments.
            programHelper.createSegmentBatch(converted, newProgram.getId());
        }
    }

    /**
     * Picks a base set by search type, where null criteria count as -2. Type -2 loads generic
     * records, -3 loads challengable ones, and any other value loads records of that specific
     * type. Each filter that is set then narrows the set with retainAll, which works through
     * HistoryRecord equality, and the HashSet drops duplicates. The result is sorted newest first,
     * with records that have no date placed last.
     */
    public List<HistoryRecord> localHistorySearch(HistorySearchCriteria criteria, User user) {

        final long userId = user.getId();
        final int searchType = (criteria != null? criteria.getType() : -2);
        final Set<HistoryRecord> allRecords = new HashSet<>();
        if (searchType == -2) {
            allRecords.addAll(historyHelper.getGenericHistoryRecordsForUser(userId));
        }
        else if (searchType == -3) {
            allRecords.addAll(historyHelper.getChallengableHistoryRecordsForUser(userId));
        }
        else { // any other value is treated as a specific search
            allRecords.addAll(historyHelper.getSpecificHistoryRecordsForUser(searchType, userId));
        }
        if (criteria != null) {
            if (criteria.isNameSet()) {
                final List<HistoryRecord> records = historyHelper.getHistoryRecordsWithTitleLike(criteria.getName(), userId);
                allRecords.retainAll(records);
            }
            if (criteria.isDateIntervalSet()) {
                final List<HistoryRecord> records = historyHelper.getHistoryRecordsWithDateBetween(criteria.getStartDate(), criteria.getEndDate(), userId);
                allRecords.retainAll(records);
            }
            if (criteria.isDistanceSet()) {
                final List<HistoryRecord> records = historyHelper.getHistoryRecordsWithDistanceBetween(criteria.getMinDistance(), criteria.getMaxDistance(), userId);
                allRecords.retainAll(records);
            }
            if (criteria.isDurationSet()) {
                final List<HistoryRecord> records = historyHelper.getHistoryRecordsWithDurationBetween(criteria.getMinDuration(), criteria.getMaxDuration(), userId);
                allRecords.retainAll(records);
            }
            if (criteria.isChallengeEnabledOnly()) {
                final List<HistoryRecord> records = historyHelper.getChallengeEnabledOnlyHistoryRecords(userId);
                allRecords.retainAll(records);
            }
        }

        final List<HistoryRecord> matches = new ArrayList<>(allRecords);
        Collections.sort(matches, new Comparator<HistoryRecord>(){

            @Override
            public int compare(HistoryRecord record1, HistoryRecord record2) {

                int result;
                if (record1.getDate() == null) {
                    if (record2.getDate() == null) {
                        result = 0;
                    } else {
                        result = 1;
                    }
                }
                else if (record2.getDate() == null) {
                    result = -1;
                }
                else {
                    // Negating the natural date order puts later dates first; for example, a March
                    // record sorts before a January one.
                    result = -1 * record1.getDate().compareTo(record2.getDate());
                }

                return result;
            }});
        return matches;
    }

    /**
     * The last access date stored here is the starting point markAsUnLogged uses to count trial
     * time.
     */
    public void markAsLogged(User user) {

        user.setLogged(true);
        user.setLastAccessDate(new Date());
        userHelper.updateUser(user);
    }

    /**
     * Clears the stored password and marks the user as logged out. In trial mode it adds the
     * seconds since the last access date to the running total; for example, 3600 seconds used plus
     * a session of 90 seconds gives 3690. The millisecond difference is divided by 1000 with
     * integer division and the sum is cast to int.
     */
    public void markAsUnLogged(User user) {

        user.setPassword(null);
        user.setLogged(false);
        if (user.isInTrialMode()) {
            final int currentSeconds = user.getTotalSecondsUsed();
            final Date lastAccessDate = user.getLastAccessDate();
            final int updatedSeconds = (int) (currentSeconds + (new Date().getTime() - lastAccessDate.getTime()) / 1000);
            user.setTotalSecondsUsed(updatedSeconds);
            Logging.verbose("Aggiornati secondi di utilizzo a " + updatedSeconds);
        }
        userHelper.updateUser(user);
        Logging.verbose("Logout effettuato");
    }

    public void setupDatabaseForUser(User user, Parameters parameters) {

        // The user must be created first so that the user id exists for every later insert.
        userHelper.createUser(user);
        if (parameters == null) {
            parameters = new Parameters();
        }
        initializeParametersTable(user, parameters);
        // Trainers are seeded before the trainer-code lookup below, so a new user can already be
        // linked to a bundled trainer.
        initializeTrainerTable(user);
        initializeStatisticsTable(user);

        final long userId = user != null ? user.getId() : 0;
        final int trainerCode = parameters.getTrainerCode();
        final Trainer trainer = trainerHelper.findByTrainerCode(trainerCode, userId);
        // When no trainer matches the code in the parameters, the user keeps trainer id 0.
        final long trainerId = trainer != null ? trainer.getId() : 0;
        user.setGender("N");
        user.setTrainerId(trainerId);
        userHelper.updateUser(user);

        final List<HeartRateZone> hrZones = parameters.getHrZones();
        if (hrZones != null) {
            // Zones passed in with the parameters are stored first. Default zones are generated
            // only when the user still has none and a max heart rate (or an FTP, for power zones)
            // is known.
            hrZoneHelper.createBatch(hrZones, userId);
        }
        final long hrZoneCount = hrZoneHelper.countForUser(userId);

        if (parameters.getMaxHeartRate() > 0 && hrZoneCount == 0) {
            // regenerateHrZones reads the parameters back from the database, which works because
            // initializeParametersTable has already saved them.
            regenerateHrZones(userId);
        }

        final List<PowerZone> powerZones = parameters.getPowerZones();
        if (powerZones != null) {
            powerZoneHelper.createBatch(powerZones, userId);
        }
        final long powerZoneCount = powerZoneHelper.countForUser(userId);
        if (parameters.getFtp() != 0 && powerZoneCount == 0) {
            regeneratePowerZones(userId);
        }
    }

    /**
     * Syncs the user's trainers with the bundled list, matching them by name. Names not stored yet
     * are created, names already stored have their specification fields overwritten while keeping
     * their own id and serial, and stored trainers whose name is missing from the list are
     * deleted. If the active trainer's name is not in the list, trainerId is reset to 0. When
     * there is no active trainer the name is the empty string, so the reset also runs then unless
     * a listed trainer has an empty name.
     */
    public void updateTrainerTable(User user) {

        final TrainerListParser parser = new TrainerListParser(context);
        final List<TrainerListParser.TrainerWithUnits> trainers = parser.getTrainerList();

        final TrainerHelper trainerHelper = TrainerHelper.getInstance(context);
        final long userId = user.getId();
        final List<Trainer> localTrainers = trainerHelper.getTrainers(userId);
        final Trainer activeTrainer = trainerHelper.getTrainer(user.getTrainerId());
        final String activeTrainerName = activeTrainer != null ? activeTrainer.getName() : "";

        final List<String> inUseNames = new ArrayList<>();
        int added = 0;
        int updated = 0;
        for (Trainer parserTrainer : trainers) {

            inUseNames.add(parserTrainer.getName());
            // The local trainer is found by name, and a null result from getTrainer means the name
            // is new for this user.
            final long localId = trainerHelper.getTrainerId(parserTrainer.getName(), userId);
            final Trainer localTrainer = trainerHelper.getTrainer(localId);

            if (localTrainer == null) {
                // new trainer
                if (parserTrainer.getType() == 2) {
                    // As in the first-time seeding, type 2 trainers get P1 to P3 from a RealMap
                    // before they are stored.
                    final RealMap realMap = RealMap.newInstance(parserTrainer, context);
                    parserTrainer.setP1(realMap.getP1());
                    parserTrainer.setP2(realMap.getP2());
                    parserTrainer.setP3(realMap.getP3());
                }

                trainerHelper.createTrainer(parserTrainer, userId);
                ++added;
            }
            else {
                // trainer to be updated
                final double coeffA = parserTrainer.getA();
                final double coeffB = parserTrainer.getB();
                final double coeffC = parserTrainer.getC();
                final int conconiLevel = parserTrainer.getConconiLevel();
                final double coeffD = parserTrainer.getD();
                final int eventsNumber = parserTrainer.getEventsNumber();
                final String family = parserTrainer.getFamily();
                final int levels = parserTrainer.getLevels();
                final int minLevel = parserTrainer.getMinLevel();
                final int rollDiameter = parserTrainer.getRollDiameter();
                final int type = parserTrainer.getType();
                final int code = parserTrainer.getCode();
                final String unit = parserTrainer.getUnit();
                final boolean isFtms = parserTrainer.isFtms();
                final boolean isFtmsRw = parserTrainer.isFtmsRw();
                final int ftpTestLevel = parserTrainer.getFtpTestLevel();

                localTrainer.setA(coeffA);
                localTrainer.setB(coeffB);
                localTrainer.setC(coeffC);
                localTrainer.setConconiLevel(conconiLevel);
                localTrainer.setD(coeffD);
                localTrainer.setEventsNumber(eventsNumber);
                localTrainer.setFamily(family);
                localTrainer.setFtms(isFtms);
                localTrainer.setFtmsRw(isFtmsRw);
                localTrainer.setFtpTestLevel(ftpTestLevel);
                localTrainer.setLevels(levels);
                localTrainer.setMinLevel(minLevel);
                localTrainer.setRollDiameter(rollDiameter);
                localTrainer.setType(type);
                localTrainer.setUnit(unit);
                // The serial string is rebuilt from the numeric serial only when that serial is
                // positive.
                if (localTrainer.getSerial() > 0) {
                    localTrainer.setSerialString(Long.toString(localTrainer.getSerial()));
                }
                localTrainer.setCode(code);

                trainerHelper.updateTrainer(localTrainer);
                ++updated;
            }
        }

        int removed = 0;
        // localTrainers was fetched before the loop above, so trainers added in this call are not
        // in it and cannot be deleted here.
        for (Trainer trainer : localTrainers) {
            // remove trainers not present in the parser
            if (!inUseNames.contains(trainer.getName())) {
                trainerHelper.deleteTrainer(userId, trainer.getId());
                ++removed;
            }
        }
        // check that active trainer just now removed is reset
        if (!inUseNames.contains(activeTrainerName)) {
            user.setTrainerId(0);
            userHelper.updateUser(user);
            Logging.warning("Resettata foreign key dall'utente al trainer!");
        }

        Logging.info("Tabella dei trainer aggiornata: (" + added + " nuovi, " + updated + " aggiornati, " + removed + " eliminati)");
    }

    /**
     * Marks every transaction the helper reports as consumed but not failed as failed, saving each
     * one.
     */
    public void updateFailedTransactionTable(User user) {

        final long userId = user.getId();
        final List<FailedTransaction> failures = failedTransactionHelper.getConsumedNotFailedTransactions(userId);
        int updated = 0;
        for (FailedTransaction failure : failures) {
            failure.setUploadFailed(true);
            failedTransactionHelper.updateFailedTransaction(failure);
            ++updated;
        }

        Logging.info(updated + " transazioni consumate non fallite marcate come fallite");
    }

    /**
     * Flags a challenge for upload when it has a positive result and a recorded outcome; isWon can
     * be null, and a null means no outcome yet, so that challenge is skipped.
     */
    public void updateChallengeTable(User user) {

        final long userId = user.getId();

        final List<Challenge> challenges = challengeHelper.fetchAll(userId);
        int updated = 0;
        for (Challenge challenge : challenges) {
            if (challenge.getResult() > 0 && challenge.isWon() != null) {
                challenge.setToUpload(true);
                challengeHelper.updateChallenge(challenge);
                ++updated;
            }
        }

        Logging.info(updated + " sfide effettuate marcate come da inviare");
    }

    /**
     * Course maps with a null or empty wsId are marked as not uploaded and their upload failure
     * date is cleared. updateProgramTable applies the same rule to programs.
     */
    public void updateCourseMapTable(User user) {

        final long userId = user.getId();
        final List<CourseMap> courseMaps = courseMapHelper.getAllCourseMaps(userId);
        int updated = 0;
        for (CourseMap courseMap : courseMaps) {
            if (TextUtils.isEmpty(courseMap.getWsId())) {
                courseMap.setUploaded(false);
                courseMap.setUploadFailureDate(null);
                courseMapHelper.updateCourseMap(courseMap);
                ++updated;
            }
        }

        Logging.info(updated + " mappe marcate come da inviare");
    }

    public void updateProgramTable(User user) {

        final long userId = user.getId();
        final List<Program> programs = programHelper.getAllPrograms(userId);
        int updated = 0;
        for (Program program : programs) {
            if (TextUtils.isEmpty(program.getWsId())) {
                program.setUploaded(false);
                program.setUploadFailureDate(null);
                programHelper.updateProgram(program);
                ++updated;
            }
        }

        Logging.info(updated + " programmi marcati come da inviare");
    }

    /**
     * Fills in a missing average, stored as zero, for each program: average power in power mode or
     * average slope in slope mode. A program that is in neither mode is left as it is.
     */
    public void updateAverages(long userId) {

        final List<Program> programs = programHelper.getAllPrograms(userId);
        for (Program program : programs) {
            if (program.isPowerMode()) {
                if (program.getAveragePower() == 0) {
                    final double power = getAveragePower(program);
                    program.setAveragePower(power);
                    programHelper.updateProgram(program);
                    Logging.debug("------> aggiornato programma con potenza media " + power);
                }
            } else if (program.isSlopeMode()) {
                if (program.getAverageSlope() == 0) {
                    final double slope = getAverageSlope(program);
                    program.setAverageSlope(slope);
                    programHelper.updateProgram(program);
                    Logging.debug("------> aggiornato programma con pendenza media " + slope);
                }
            }
        }
    }

    /**
     * Returns the file where Android keeps the database named by DatabaseHelper.
     */
    public File getUnderlyingDb() {

        final String dbName = DatabaseHelper.getInstance(context).getDatabaseName();
        return context.getDatabasePath(dbName);
    }

    /**
     * Existing zones are deleted before the max heart rate is checked, so when it is 0 the user is
     * left with no zones. Each zone runs from a percentage of the max up to one below the zone
     * above it. For example, a max of 200 gives 180–200, 160–179, 140–159, 120–139 and 0–119. The
     * name and colour arrays are read by the same index, so both need at least five entries.
     */
    public void regenerateHrZones(long userId) {

        hrZoneHelper.deleteAll(userId);

        final double[] percentages = {90.0, 80.0, 70.0, 60.0, 0.0};
        final String[] defaultHrZoneColors = Utils.getInstance(context).getDefaultHrZoneColors(5);
        final String[] defaultHrZonesNames = context.getResources().getStringArray(R.array.default_hr_zones);

        final Parameters parameters = parametersHelper.getParameters(userId);

        final int maxHR = parameters != null ? parameters.getMaxHeartRate() : 0;
        if (maxHR == 0) {
            return;
        }

        final List<HeartRateZone> hrZones = new ArrayList<>();
        int upperBound = maxHR;
        for (int i=0; i<percentages.length; i++) {

            final double percentage = percentages[i] / 100;
            final int lowerBound = (int) Math.round(percentage * maxHR);
            final HeartRateZone myZone = new HeartRateZone();
            myZone.setName(defaultHrZonesNames[i]);
            myZone.setUpperBound(upperBound);
            myZone.setLowerBound(lowerBound);
            myZone.setColor(defaultHrZoneColors[i]);
            hrZones.add(myZone);
            upperBound = lowerBound - 1;
        }
        hrZoneHelper.createBatch(hrZones, userId);
    }

    /**
     * The top zone is capped at three times FTP, and each zone below runs from its rounded
     * percentage of FTP up to one below the zone above it. For example, an FTP of 200 gives
     * 300–600, 240–299, 210–239, 180–209, 150–179, 110–149 and 0–109. The name and colour arrays
     * need at least seven entries.
     */
    public void regeneratePowerZones(long userId) {

        powerZoneHelper.deleteAll(userId);

        final double[] percentages = {150.0, 120.0, 105.0, 90.0, 75.0, 55.0, 0.0};
        final String[] defaultPowerZoneColors = Utils.getInstance(context).getDefaultPowerZoneColors(7);
        final String[] defaultPowerZonesNames = context.getResources().getStringArray(R.array.default_power_zones);
        final Parameters parameters = parametersHelper.getParameters(userId);

        final int ftp = parameters.getFtp();
        if (ftp == 0) {
            return;
        }

        final int maxPower = ftp * 3;
        final List<PowerZone> powerZones = new ArrayList<>();

        int min;
        int top = maxPower;

        for (int i=0; i<percentages.length; i++) {

            final double percentage = percentages[i] / 100;
            min = (int) Math.round(percentage * ftp);

            final PowerZone powerZone = new PowerZone();
            powerZone.setName(defaultPowerZonesNames[i]);
            powerZone.setMax(top);
            powerZone.setMin(min);
            powerZone.setColor(defaultPowerZoneColors[i]);
            powerZones.add(powerZone);
            top = min - 1;
        }

        powerZoneHelper.createBatch(powerZones, userId);
    }

    /**
     * Weights each segment's power by its duration in time mode or by its distance in distance
     * mode. For example, 10 minutes at 100 and 20 minutes at 200 give 5000 / 30 ≈ 166.7. In any
     * other mode, or with a null program or no segments, nothing is summed and the result is 0.
     */
    public double getAveragePower(Program program) {

        final long programId = program != null ? program.getId() : 0;
        final ProgramHelper helper = ProgramHelper.getInstance(context);
        final List<Program.Segment> segments = helper.getAllSegments(programId);

        double avgPower = 0;
        double sumPower = 0;
        double sumDuration = 0;

        for (int i=0; i<segments.size(); i++) {
            final Program.Segment segment = segments.get(i);
            if (program != null) {
                if (program.isTimeMode()) {
                    sumPower += segment.getPower() * segment.getDuration();
                    sumDuration += segment.getDuration();
                }
                else if (program.isDistanceMode()) {
                    sumPower += segment.getPower() * segment.getDistance();
                    sumDuration += segment.getDistance();
                }
            }
        }
        if (sumDuration != 0) {
            avgPower = sumPower / sumDuration;
        }

        return avgPower;
    }

    /**
     * Weights each segment's slope by its duration, and the time and distance branches do exactly
     * the same thing. For example, 10 minutes at 2 and 30 minutes at 6 give 200 / 40 = 5. With a
     * null program, no segments or zero total duration, the result is 0.
     */
    public double getAverageSlope(Program program) {

        final long programId = program != null ? program.getId() : 0;
        final ProgramHelper helper = ProgramHelper.getInstance(context);
        final List<Program.Segment> segments = helper.getAllSegments(programId);

        double avgSlope = 0;
        double sumSlope = 0;
        double sumDuration = 0;

        for (int i=0; i<segments.size(); i++) {
            final Program.Segment segment = segments.get(i);
            if (program != null) {
                if (program.isTimeMode()) {
                    sumSlope += segment.getSlope() * segment.getDuration();
                    sumDuration += segment.getDuration();
                }
                else if (program.isDistanceMode()) {
                    sumSlope += segment.getSlope() * segment.getDuration();
                    sumDuration += segment.getDuration();
                }
            }
        }
        if (sumDuration != 0) {
            avgSlope = sumSlope / sumDuration;
        }

        return avgSlope;
    }
}
