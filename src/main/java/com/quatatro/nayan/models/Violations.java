/*
 * Builds an in-memory catalogue of traffic-offence records held in six public lists, and fills
 * only the lists whose category digits appear in a comma-separated mapping string. The constructor
 * splits that string once. If asked for data, it then calls the fill methods in the fixed order 1
 * through 6. Each fill method first appends a set number of blank Challan objects to its list,
 * then writes description, code, amount, id and catId into each slot by index. Every record a fill
 * method writes carries that method's category digit as its catId. Nothing loads later: with
 * withData false, or with no matching digit, the lists stay empty unless callers add to them.
 */
package com.quatatro.nayan.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serializable covers the whole object, all six lists included. By Java's serialization rules,
 * writing it out succeeds only if every Challan element is itself serializable. No
 * serialVersionUID is declared, so the runtime derives one from the class shape, and any change to
 * the fields changes that value.
 */
public class Violations implements Serializable {
    /**
     * Category 1 list, filled by addDrivingChallans with catId "1". All six lists are public,
     * mutable and created at field initialisation, so they are never null even when no data is
     * loaded. List order is the index order used in the fill method, not id order.
     */
    public ArrayList<Challan> driving = new ArrayList<>();
    /**
     * Category 2 list, filled by addDangerousDrivingChallans with catId "2".
     */
    public ArrayList<Challan> dangerousDriving = new ArrayList<>();
    /**
     * Category 3 list, filled by addMotorVehicleChallans with catId "3"; at 36 records it is the
     * largest when loaded.
     */
    public ArrayList<Challan> motorVehicle = new ArrayList<>();
    /**
     * Category 4 list, filled by addCommercialChallans with catId "4".
     */
    public ArrayList<Challan> commercial = new ArrayList<>();
    /**
     * Category 5 list, filled by addDangerousCommercialChallans with catId "5".
     */
    public ArrayList<Challan> dangerousCommercial = new ArrayList<>();
    /**
     * Category 6 list, filled by addParkingChallans with catId "6".
     */
    public ArrayList<Challan> parking = new ArrayList<>();
    /**
     * Fixed-size list view returned by Arrays.asList over the split mapping, so add or remove on
     * it throws UnsupportedOperationException. It is read only inside the constructor, yet it
     * stays on the object and is serialized with the lists.
     */
    private List<String> allowedCategories;

    /**
     * withData decides whether any records are created at all. offenceMapping names which of the
     * six categories to fill, as digits "1" to "6" separated by commas. The fill methods run from
     * here only, so each list is filled at most once per instance and always starts empty.
     */
    public Violations(boolean withData, String offenceMapping){
        // split(",") treats the comma as a regex and does not trim, so "1, 2" yields "1" and " 2",
        // and only "1" matches below. Trailing empty pieces are dropped: "1,2," gives two
        // elements. An empty mapping yields a single empty element that matches no digit. A null
        // mapping throws NullPointerException here, before withData is checked, so even an
        // instance without data needs a non-null string.
        allowedCategories = Arrays.asList(offenceMapping.split(","));
        // When false, the mapping is still parsed and stored, but every list keeps zero elements.
        if (withData) {
            // contains tests whole-element equality, so "12" enables neither category 1 nor 2. A
            // repeated digit such as "1,1" still fills driving once, because each check runs once.
            // Digits outside 1 to 6 are ignored. Fill order is fixed whatever order the digits
            // arrive in. For example, "3,1" fills driving with 22 records, then motorVehicle with
            // 36, and leaves the other four lists empty.
            if(allowedCategories.contains("1"))addDrivingChallans();
            if(allowedCategories.contains("2"))addDangerousDrivingChallans();
            if(allowedCategories.contains("3"))addMotorVehicleChallans();
            if(allowedCategories.contains("4"))addCommercialChallans();
            if(allowedCategories.contains("5"))addDangerousCommercialChallans();
            // With all six digits, as in "1,2,3,4,5,6", the lists receive 22 + 24 + 36 + 16 + 19 +
            // 18 = 135 records in total.
            if(allowedCategories.contains("6"))addParkingChallans();
        }
    }

    /**
     * Fills driving with 22 category-1 records at indices 0 to 21. The loop bound must equal the
     * highest index assigned below plus one. Fewer iterations make get throw
     * IndexOutOfBoundsException partway through, and more leave blank Challan objects at the end
     * of the list. Because the list is empty on entry, get(0) here is the first element this loop
     * added.
     */
    private void addDrivingChallans(){
        // Appending every slot before any assignment is needed, because get(i) throws unless
        // element i already exists.
        for(int i=0; i<22; i++){
            // A fresh Challan per slot keeps records independent. Adding one shared object 22
            // times would make every slot alias it, and the last assignment below would show
            // through all of them.
            Challan challan = new Challan();
            driving.add(challan);
        }
        // Each record sets the same five fields. catId is the string "1", the same digit the
        // constructor tested before calling this method, which keeps list membership and catId in
        // step.
        driving.get(0).description = "Not Driving in Proper Lane";
        driving.get(0).code = "66 r/w 192 MVA Court Challan*";
        // Most driving amounts are 100. The exceptions are 500 at indices 2 and 3, 1000 at index
        // 4, 200 at index 17 and 600 at index 18.
        driving.get(0).amount = 100;
        // ids are strings and do not rise with list position (4, 5, 10, 24, ...), so an index is
        // not an id lookup. Compared as strings, "10" sorts before "4".
        driving.get(0).id = "4";
        driving.get(0).catId = "1";

        driving.get(1).description = "Driving in the center and not to left side";
        driving.get(1).code = "2 RRR r/w 177 MVA *";
        driving.get(1).amount = 100;
        driving.get(1).id = "5";
        driving.get(1).catId = "1";

        driving.get(2).description = "Disobeying Lawful Directions";
        driving.get(2).code = "132/179 MVA *";
        driving.get(2).amount = 500;
        driving.get(2).id = "10";
        driving.get(2).catId = "1";

        driving.get(3).description = "Driving without a Valid License";
        driving.get(3).code = "3 r/w 181 MVA";
        driving.get(3).amount = 500;
        driving.get(3).id = "24";
        driving.get(3).catId = "1";

        // At 1000 this is the largest amount in the driving list.
        driving.get(4).description = "Allowing Unauthorized person to drive";
        driving.get(4).code = "5 r/w 180 MVA S 52, S 180*";
        driving.get(4).amount = 1000;
        driving.get(4).id = "32";
        driving.get(4).catId = "1";

        driving.get(5).description = "Driving on Footpath";
        driving.get(5).code = "DRRR 177 MVA *";
        driving.get(5).amount = 100;
        driving.get(5).id = "47";
        driving.get(5).catId = "1";

        driving.get(6).description = "Stopping on pedestrian crossing";
        driving.get(6).code = "RRR 177 MVA *";
        driving.get(6).amount = 100;
        driving.get(6).id = "48";
        driving.get(6).catId = "1";

        driving.get(7).description = "Taking U turn during outlawed hours";
        driving.get(7).code = "12 RRR 177 MVA*";
        driving.get(7).amount = 100;
        driving.get(7).id = "40";
        driving.get(7).catId = "1";

        driving.get(8).description = "Failing to carry on left of traffic island";
        driving.get(8).code = "2 RRR 177 MVA*";
        driving.get(8).amount = 100;
        driving.get(8).id = "43";
        driving.get(8).catId = "1";

        driving.get(9).description = "Failing to confer way to sanction Overtaking";
        driving.get(9).code = "7 RRR 177 MVA*";
        driving.get(9).amount = 100;
        driving.get(9).id = "67";
        driving.get(9).catId = "1";

        // Indices 10 and 12 carry the same code text with different descriptions and ids, so code
        // alone does not identify a record.
        driving.get(10).description = "Violation of Yellow Line";
        driving.get(10).code = "119/177 MVA";
        driving.get(10).amount = 100;
        driving.get(10).id = "49";
        driving.get(10).catId = "1";

        driving.get(11).description = "Violation of Stop Line";
        driving.get(11).code = "113(1)/177 DMVR";
        driving.get(11).amount = 100;
        driving.get(11).id = "50";
        driving.get(11).catId = "1";

        driving.get(12).description = "Violation of Mandatory Signs";
        driving.get(12).code = "119/177 MVA";
        driving.get(12).amount = 100;
        driving.get(12).id = "51";
        driving.get(12).catId = "1";

        driving.get(13).description = "Using High Beam where not required";
        driving.get(13).code = "112(G) A DMVR 177 MVA";
        driving.get(13).amount = 100;
        driving.get(13).id = "55";
        driving.get(13).catId = "1";

        driving.get(14).description = "Disobeying Traffic signal / Sign Board";
        driving.get(14).code = "22(b) RRR 239 MMVR 177 MVA";
        driving.get(14).amount = 100;
        driving.get(14).id = "61";
        driving.get(14).catId = "1";

        driving.get(15).description = "Failing to give Signal";
        driving.get(15).code = "121 RRR 177 MVA";
        driving.get(15).amount = 100;
        driving.get(15).id = "62";
        driving.get(15).catId = "1";

        // Indices 16 to 18 share one code string and differ only by vehicle class in the
        // description and by amount: 100, 200 and 600 from lightest to heaviest class.
        driving.get(16).description = "Towing of Vehicles : Two Wheeler";
        driving.get(16).code = "RRR 177 MVA *";
        driving.get(16).amount = 100;
        driving.get(16).id = "78";
        driving.get(16).catId = "1";

        driving.get(17).description = "Towing of Vehicles : Car , Jeep, Taxi, Auto Rickshaw";
        driving.get(17).code = "RRR 177 MVA *";
        driving.get(17).amount = 200;
        driving.get(17).id = "79";
        driving.get(17).catId = "1";

        driving.get(18).description = "Towing of Vehicles : Truck, Tanker, Trailor";
        driving.get(18).code = "RRR 177 MVA *";
        driving.get(18).amount = 600;
        driving.get(18).id = "80";
        driving.get(18).catId = "1";

        driving.get(19).description = "Carrying persons on Footboard";
        driving.get(19).code = "123-177 MVA";
        driving.get(19).amount = 100;
        driving.get(19).id = "44";
        driving.get(19).catId = "1";

        driving.get(20).description = "Carrying persons causing hindrance to the driver";
        driving.get(20).code = "125-177 MVA";
        driving.get(20).amount = 100;
        driving.get(20).id = "45";
        driving.get(20).catId = "1";

        // Index 21 is the last slot; it must stay below the loop bound of 22. Its id "135" is the
        // highest in this list.
        driving.get(21).description = "Changing Lane without indication";
        driving.get(21).code = "18(2) RRR/119/117 *";
        driving.get(21).amount = 100;
        driving.get(21).id = "135";
        driving.get(21).catId = "1";
    } // Adds Driving Related Challans to the Arraylist a.k.a. driving

    /**
     * Fills dangerousDriving with 24 category-2 records at indices 0 to 23, in the same two-phase
     * way: append blanks, then assign by index. The loop bound of 24 and the highest index used,
     * 23, must stay in step when entries are added or removed.
     */
    private void addDangerousDrivingChallans(){
        for(int i=0; i<24;i++){
            Challan challan = new Challan();
            dangerousDriving.add(challan);
        }

        // catId "2" on every record here matches the digit the constructor tested for this method.
        dangerousDriving.get(0).description = "Driving Without Helmet";
        dangerousDriving.get(0).code = "129 r/w177 MVA *";
        // Amounts in this list run from 0 at index 22 up to 1000 at indices 1, 2, 4, 8 and 10.
        // This 200 appears only here.
        dangerousDriving.get(0).amount = 200;
        dangerousDriving.get(0).id = "1";
        dangerousDriving.get(0).catId = "2";

        dangerousDriving.get(1).description = "Rough/Rash/Negligent Driving";
        dangerousDriving.get(1).code = "184 MVA *";
        dangerousDriving.get(1).amount = 1000;
        dangerousDriving.get(1).id = "2";
        dangerousDriving.get(1).catId = "2";

        dangerousDriving.get(2).description = "Dangerous or hasty Driving";
        // The code string embeds a sum and a term as free text. Only the numeric amount field, set
        // to 1000 below, holds a value this class treats as a number.
        dangerousDriving.get(2).code = "112-183 MVA Rs.1000/- and/or imprisonment ( 6 months)*";
        dangerousDriving.get(2).amount = 1000;
        dangerousDriving.get(2).id = "3";
        dangerousDriving.get(2).catId = "2";

        dangerousDriving.get(3).description = "Failing to take precaution while taking a Turn";
        dangerousDriving.get(3).code = "3 RRR 177 MVA*";
        dangerousDriving.get(3).amount = 100;
        dangerousDriving.get(3).id = "6";
        dangerousDriving.get(3).catId = "2";

        dangerousDriving.get(4).description = "In case of a minor Accident";
        dangerousDriving.get(4).code = "184 MVA *";
        dangerousDriving.get(4).amount = 1000;
        dangerousDriving.get(4).id = "21";
        dangerousDriving.get(4).catId = "2";

        dangerousDriving.get(5).description = "Driving by minor";
        dangerousDriving.get(5).code = "4 r/w 181 MVA *";
        dangerousDriving.get(5).amount = 500;
        dangerousDriving.get(5).id = "31";
        dangerousDriving.get(5).catId = "2";

        dangerousDriving.get(6).description = "Seat Belts not fastened";
        dangerousDriving.get(6).code = "138(3) CMVR 177 MVA*";
        dangerousDriving.get(6).amount = 100;
        dangerousDriving.get(6).id = "33";
        dangerousDriving.get(6).catId = "2";

        dangerousDriving.get(7).description = "Driving against One Way";
        dangerousDriving.get(7).code = "17 (i) RRR 177 MVA *";
        dangerousDriving.get(7).amount = 100;
        dangerousDriving.get(7).id = "38";
        dangerousDriving.get(7).catId = "2";

        dangerousDriving.get(8).description = "Exceeding the prescribed Speed Limits";
        dangerousDriving.get(8).code = "112-183 (1) MVA *";
        dangerousDriving.get(8).amount = 1000;
        dangerousDriving.get(8).id = "64";
        dangerousDriving.get(8).catId = "2";

        dangerousDriving.get(9).description = "Abetment for Over Speeding / Allowing any person to drive vehicle in excessive speed";
        dangerousDriving.get(9).code = "112/183(2) MVA *";
        dangerousDriving.get(9).amount = 300;
        dangerousDriving.get(9).id = "65";
        dangerousDriving.get(9).catId = "2";

        // Same code text as indices 1 and 4, all at 1000; these three share code and amount but
        // differ in description and id.
        dangerousDriving.get(10).description = "Using Mobile Phone while Driving";
        dangerousDriving.get(10).code = "184 MVA *";
        dangerousDriving.get(10).amount = 1000;
        dangerousDriving.get(10).id = "71";
        dangerousDriving.get(10).catId = "2";

        // Indices 11 to 13 carry ids 196, 197 and 198, the highest in this list, and each has
        // amount 500.
        dangerousDriving.get(11).description = "Disobeying traffic signals / direction by authority";
        dangerousDriving.get(11).code = "S 179 (1)*";
        dangerousDriving.get(11).amount = 500;
        dangerousDriving.get(11).id = "196";
        dangerousDriving.get(11).catId = "2";

        dangerousDriving.get(12).description = "Failure to stop vehicle when demanded";
        dangerousDriving.get(12).code = "S 132 (1) 179 MVA*";
        dangerousDriving.get(12).amount = 500;
        dangerousDriving.get(12).id = "197";
        dangerousDriving.get(12).catId = "2";

        dangerousDriving.get(13).description = "Racing and trials of speed";
        dangerousDriving.get(13).code = "189*";
        dangerousDriving.get(13).amount = 500;
        dangerousDriving.get(13).id = "198";
        dangerousDriving.get(13).catId = "2";

        dangerousDriving.get(14).description = "Overtaking perilously";
        dangerousDriving.get(14).code = "6 (a) RRR r/w 177 MVA *";
        dangerousDriving.get(14).amount = 100;
        dangerousDriving.get(14).id = "66";
        dangerousDriving.get(14).catId = "2";

        dangerousDriving.get(15).description = "Overtaking from Wrong Side";
        dangerousDriving.get(15).code = "RRR 6/1/177 MVA *";
        dangerousDriving.get(15).amount = 100;
        dangerousDriving.get(15).id = "68";
        dangerousDriving.get(15).catId = "2";

        dangerousDriving.get(16).description = "Reversing without due care and attention";
        dangerousDriving.get(16).code = "MMVR 233 177 MVA*";
        dangerousDriving.get(16).amount = 100;
        dangerousDriving.get(16).id = "39";
        dangerousDriving.get(16).catId = "2";

        dangerousDriving.get(17).description = "Failing to decelerate at intersection";
        dangerousDriving.get(17).code = "8 RRR 177 MVA*";
        dangerousDriving.get(17).amount = 100;
        dangerousDriving.get(17).id = "42";
        dangerousDriving.get(17).catId = "2";

        dangerousDriving.get(18).description = "Disobeying Traffic Police Officer in uniform";
        dangerousDriving.get(18).code = "119 MVA 22(a) RRR 177 MVA";
        dangerousDriving.get(18).amount = 100;
        dangerousDriving.get(18).id = "58";
        dangerousDriving.get(18).catId = "2";

        dangerousDriving.get(19).description = "Driving against Police Signal.119 r/w 177 MVA";
        dangerousDriving.get(19).code = "Driving against Police Signal.119 r/w 177 MVA";
        dangerousDriving.get(19).amount = 100;
        dangerousDriving.get(19).id = "59";
        dangerousDriving.get(19).catId = "2";

        dangerousDriving.get(20).description = "Disobeying manual Traffic Signal";
        dangerousDriving.get(20).code = "239 MMVR 22(a) RRR 177 MVA";
        dangerousDriving.get(20).amount = 100;
        dangerousDriving.get(20).id = "60";
        dangerousDriving.get(20).catId = "2";

        dangerousDriving.get(21).description = "Jumping Signal";
        dangerousDriving.get(21).code = "119/177 MVA";
        dangerousDriving.get(21).amount = 100;
        dangerousDriving.get(21).id = "63";
        dangerousDriving.get(21).catId = "2";

        // One of exactly two records in the class with amount 0, the other being commercial index
        // 5. Both code strings contain the text COURT CHALLAN. Any total built by summing amount
        // counts these as zero.
        dangerousDriving.get(22).description = "Driving when mentally or physically unfit";
        dangerousDriving.get(22).code = "186 MVA, COURT CHALLAN*";
        dangerousDriving.get(22).amount = 0;
        dangerousDriving.get(22).id = "77";
        dangerousDriving.get(22).catId = "2";

        // Index 23 is the last slot, one below the loop bound of 24.
        dangerousDriving.get(23).description = "Trippling or more people loading";
        dangerousDriving.get(23).code = "128/177 MVA *";
        dangerousDriving.get(23).amount = 100;
        dangerousDriving.get(23).id = "46";
        dangerousDriving.get(23).catId = "2";
    } // Adds Dangerous Driving Related Challans into the Arraylist a.k.a dangerousDriving

    /**
     * Fills motorVehicle with 36 category-3 records at indices 0 to 35, the longest list, using
     * the same append-then-assign pattern. Adding an entry means raising the loop bound and using
     * the next free index, or get will throw.
     */
    private void addMotorVehicleChallans(){
        for(int i=0;i<36;i++){
            Challan challan = new Challan();
            motorVehicle.add(challan);
        }
        // Every record here gets catId "3". ids again do not follow list order: this first one is
        // "12", and the next is "166".
        motorVehicle.get(0).description = "Pollution Not Under Control";
        motorVehicle.get(0).code = "99(1)(a)/177 DMVR *";
        motorVehicle.get(0).amount = 100;
        motorVehicle.get(0).id = "12";
        motorVehicle.get(0).catId = "3";

        motorVehicle.get(1).description = "Headlight not working";
        motorVehicle.get(1).code = "CR 105, S 177 *";
        motorVehicle.get(1).amount = 100;
        motorVehicle.get(1).id = "166";
        motorVehicle.get(1).catId = "3";

        // Indices 1 and 2 share the code string "CR 105, S 177 *" and the amount 100, and differ
        // only in description and id.
        motorVehicle.get(2).description = "Reflector not fitted";
        motorVehicle.get(2).code = "CR 105, S 177 *";
        motorVehicle.get(2).amount = 100;
        motorVehicle.get(2).id = "167";
        motorVehicle.get(2).catId = "3";

        motorVehicle.get(3).description = "Painted in Olive Green or Navy Blue";
        motorVehicle.get(3).code = "Cr 121 (1), SR 259, S 177*";
        motorVehicle.get(3).amount = 100;
        motorVehicle.get(3).id = "170";
        motorVehicle.get(3).catId = "3";

        motorVehicle.get(4).description = "Driving without Silencer";
        motorVehicle.get(4).code = "120/190(2)/177CMVR *";
        motorVehicle.get(4).amount = 100;
        motorVehicle.get(4).id = "76";
        motorVehicle.get(4).catId = "3";

        motorVehicle.get(5).description = "Smoky Exhaust";
        motorVehicle.get(5).code = "CMVR 190(2) MVA*";
        // 500 is the first amount above 100 in this list. Others above 100 are 1000, 300, 2000,
        // 4500 and 5000.
        motorVehicle.get(5).amount = 500;
        motorVehicle.get(5).id = "85";
        motorVehicle.get(5).catId = "3";

        motorVehicle.get(6).description = "Using Vehicle in Unsafe Conditions. Violating the standards of road safety";
        motorVehicle.get(6).code = "192 MVA 190(2)Court Challan*";
        motorVehicle.get(6).amount = 1000;
        motorVehicle.get(6).id = "87";
        motorVehicle.get(6).catId = "3";

        motorVehicle.get(7).description = "Driving without proper number plate/ illuminating rear number plate";
        motorVehicle.get(7).code = "236 MMVR 177 MVA *";
        motorVehicle.get(7).amount = 100;
        motorVehicle.get(7).id = "14";
        motorVehicle.get(7).catId = "3";

        motorVehicle.get(8).description = "Use of Offensive Number Plate for vehicle used in driving";
        motorVehicle.get(8).code = "CMVR 105 (2) (ii) 177 MVA";
        motorVehicle.get(8).amount = 100;
        motorVehicle.get(8).id = "52";
        motorVehicle.get(8).catId = "3";

        // 4500 is the second-largest amount in the whole class; only index 30 of this list, at
        // 5000, is higher.
        motorVehicle.get(9).description = "Displaying 'Applied For' instead of Number Plate";
        motorVehicle.get(9).code = "39/192 MVA *";
        motorVehicle.get(9).amount = 4500;
        motorVehicle.get(9).id = "53";
        motorVehicle.get(9).catId = "3";

        motorVehicle.get(10).description = "Improper use of headlights/tail light for vehicle used in driving";
        motorVehicle.get(10).code = "CMVR 105 (2) (ii) 177 MVA";
        motorVehicle.get(10).amount = 100;
        motorVehicle.get(10).id = "54";
        motorVehicle.get(10).catId = "3";

        motorVehicle.get(11).description = "Without Wiper";
        motorVehicle.get(11).code = "CMVR 101 5,12 177 MVA CR 101 S 177*";
        motorVehicle.get(11).amount = 100;
        motorVehicle.get(11).id = "89";
        motorVehicle.get(11).catId = "3";

        motorVehicle.get(12).description = "Without Side Mirror";
        motorVehicle.get(12).code = "5, 7/177 MVA SR 251, S 177*";
        motorVehicle.get(12).amount = 100;
        motorVehicle.get(12).id = "90";
        motorVehicle.get(12).catId = "3";

        motorVehicle.get(13).description = "Defective tyres";
        motorVehicle.get(13).code = "CMVR 94 *";
        motorVehicle.get(13).amount = 100;
        motorVehicle.get(13).id = "91";
        motorVehicle.get(13).catId = "3";

        motorVehicle.get(14).description = "No indication board on left hand drive vehicle";
        motorVehicle.get(14).code = "120, 177 MVA *";
        motorVehicle.get(14).amount = 100;
        motorVehicle.get(14).id = "92";
        motorVehicle.get(14).catId = "3";

        motorVehicle.get(15).description = "Sale of motor vehicle/alteration of motor vehicle in contravention of Act";
        motorVehicle.get(15).code = "52/191 MVA, 32/192.66/192 MV Act *";
        motorVehicle.get(15).amount = 300;
        motorVehicle.get(15).id = "93";
        motorVehicle.get(15).catId = "3";

        motorVehicle.get(16).description = "Vehicles fitted with dark glasses/sun films";
        motorVehicle.get(16).code = "100 CMVR 177 MVA *";
        motorVehicle.get(16).amount = 100;
        motorVehicle.get(16).id = "94";
        motorVehicle.get(16).catId = "3";

        // The code text names two sums. The field below holds 2000, the lower of them. Code
        // strings are never parsed in this class, so editing one never changes amount.
        motorVehicle.get(17).description = "Using private vehicle for commercial purposes";
        motorVehicle.get(17).code = "192 MVA 5000/- ( not less than Rs. 2000/-)*";
        motorVehicle.get(17).amount = 2000;
        motorVehicle.get(17).id = "96";
        motorVehicle.get(17).catId = "3";

        motorVehicle.get(18).description = "Use of Colored light on Vehicle";
        motorVehicle.get(18).code = "97(2)/177 DMVR *";
        motorVehicle.get(18).amount = 100;
        motorVehicle.get(18).id = "101";
        motorVehicle.get(18).catId = "3";

        motorVehicle.get(19).description = "Provision of audio visual radio or tape recorder type system in stage carriage affects and violate road safety and control of noise";
        motorVehicle.get(19).code = "SR 289, 190(2)*";
        motorVehicle.get(19).amount = 1000;
        motorVehicle.get(19).id = "147";
        motorVehicle.get(19).catId = "3";

        motorVehicle.get(20).description = "Windscreen glass not fitted";
        motorVehicle.get(20).code = "CR 100, S 177*";
        motorVehicle.get(20).amount = 100;
        motorVehicle.get(20).id = "171";
        motorVehicle.get(20).catId = "3";

        motorVehicle.get(21).description = "No spare wheel";
        motorVehicle.get(21).code = "SR 262, S 177*";
        motorVehicle.get(21).amount = 100;
        motorVehicle.get(21).id = "176";
        motorVehicle.get(21).catId = "3";

        motorVehicle.get(22).description = "No Brake Light or Indictor lights";
        motorVehicle.get(22).code = "CR 102, S 177*";
        motorVehicle.get(22).amount = 100;
        motorVehicle.get(22).id = "178";
        motorVehicle.get(22).catId = "3";

        motorVehicle.get(23).description = "Alteration of vehicle without sanction";
        motorVehicle.get(23).code = "S52, 190*";
        motorVehicle.get(23).amount = 1000;
        motorVehicle.get(23).id = "182";
        motorVehicle.get(23).catId = "3";

        // Overloading records are split by vehicle class across lists: indices 24 and 31 here at
        // 500 each, and three more in dangerousCommercial at indices 0 to 2.
        motorVehicle.get(24).description = "Overloading with passengers or luggage violating the permit conditions, in the case of 2 & 3 wheelers";
        motorVehicle.get(24).code = "S 66, S 193*";
        motorVehicle.get(24).amount = 500;
        motorVehicle.get(24).id = "186";
        motorVehicle.get(24).catId = "3";

        motorVehicle.get(25).description = "Registration mark and other marks not kept in clean condition";
        motorVehicle.get(25).code = "SR 363, S 177*";
        motorVehicle.get(25).amount = 100;
        motorVehicle.get(25).id = "188";
        motorVehicle.get(25).catId = "3";

        motorVehicle.get(26).description = "No light on registration mark";
        motorVehicle.get(26).code = "SR 362, S 177*";
        motorVehicle.get(26).amount = 100;
        motorVehicle.get(26).id = "190";
        motorVehicle.get(26).catId = "3";

        motorVehicle.get(27).description = "Parking lamp not working";
        motorVehicle.get(27).code = "SR 360(2), S 177*";
        motorVehicle.get(27).amount = 100;
        motorVehicle.get(27).id = "191";
        motorVehicle.get(27).catId = "3";

        motorVehicle.get(28).description = "Speedometer not fitted or not working";
        motorVehicle.get(28).code = "CR 117, S 177*";
        motorVehicle.get(28).amount = 100;
        motorVehicle.get(28).id = "195";
        motorVehicle.get(28).catId = "3";

        motorVehicle.get(29).description = "Sale of Vehicle in or alteration of vehicles to condition conteravercing in this act";
        motorVehicle.get(29).code = "191*";
        motorVehicle.get(29).amount = 500;
        motorVehicle.get(29).id = "200";
        motorVehicle.get(29).catId = "3";

        // 5000 is the largest amount anywhere in the class. A maximum taken over all six lists
        // lands on this record when category 3 is loaded.
        motorVehicle.get(30).description = "License plate Not in proper size or Format";
        motorVehicle.get(30).code = "CMVR Section 39, Rule 50(1), 50(3)*";
        motorVehicle.get(30).amount = 5000;
        motorVehicle.get(30).id = "201";
        motorVehicle.get(30).catId = "3";

        motorVehicle.get(31).description = "Overloading with passengers or luggage violating the permit conditions, in the case of NTV";
        motorVehicle.get(31).code = "S 66, S 192*";
        motorVehicle.get(31).amount = 500;
        motorVehicle.get(31).id = "202";
        motorVehicle.get(31).catId = "3";

        motorVehicle.get(32).description = "Not provided safety devices in motor cycle";
        motorVehicle.get(32).code = "CR123CR 255, S 177*";
        motorVehicle.get(32).amount = 100;
        motorVehicle.get(32).id = "203";
        motorVehicle.get(32).catId = "3";

        // Indices 33 to 35 all concern carried goods, with amounts 2000, 100 and 100.
        motorVehicle.get(33).description = "Goods in Passenger Vehicles";
        motorVehicle.get(33).code = "84(3)/177,39/192 & 66/192A *";
        motorVehicle.get(33).amount = 2000;
        motorVehicle.get(33).id = "107";
        motorVehicle.get(33).catId = "3";

        motorVehicle.get(34).description = "Carrying goods unsecured";
        motorVehicle.get(34).code = "MMVR 202 177 MVA *";
        motorVehicle.get(34).amount = 100;
        motorVehicle.get(34).id = "108";
        motorVehicle.get(34).catId = "3";

        // Index 35 is the last slot, one below the loop bound of 36.
        motorVehicle.get(35).description = "Carrying goods more than 11 feet high";
        motorVehicle.get(35).code = "MMVR 93(u) (i) 177 MVA *";
        motorVehicle.get(35).amount = 100;
        motorVehicle.get(35).id = "109";
        motorVehicle.get(35).catId = "3";
    }// Adds Motor Vehicle related challans to the Arraylist a.k.a. motorVehicle

    /**
     * Fills commercial with 16 category-4 records at indices 0 to 15. Every amount here is 100,
     * except index 0 at 2000 and index 5 at 0. Like the others, it appends blanks first and then
     * assigns by index.
     */
    private void addCommercialChallans(){
        for(int i=0;i<16;i++){
            Challan challan = new Challan();
            commercial.add(challan);
        }

        // 2000 is the only commercial amount above 100. A sum over a fully loaded commercial list
        // is 2000 + 0 + 14 × 100 = 3400.
        commercial.get(0).description = "Plying in 'NO ENTRY' Time";
        commercial.get(0).code = "115/194 MVA *";
        commercial.get(0).amount = 2000;
        commercial.get(0).id = "102";
        commercial.get(0).catId = "4";

        commercial.get(1).description = "Particulars to be printed on transport vehicles";
        commercial.get(1).code = "84(G)-177 MVA *";
        commercial.get(1).amount = 100;
        commercial.get(1).id = "13";
        commercial.get(1).catId = "4";

        commercial.get(2).description = "Failing to display public carrier board";
        commercial.get(2).code = "116 MMVR 177 MVA *";
        commercial.get(2).amount = 100;
        commercial.get(2).id = "95";
        commercial.get(2).catId = "4";

        commercial.get(3).description = "Driver without Uniform";
        commercial.get(3).code = "7/177 DMVR SR 41, S 177*";
        commercial.get(3).amount = 100;
        commercial.get(3).id = "117";
        commercial.get(3).catId = "4";

        commercial.get(4).description = "Conductor without Uniform";
        commercial.get(4).code = "23(1)/177 DMVR";
        commercial.get(4).amount = 100;
        commercial.get(4).id = "118";
        commercial.get(4).catId = "4";

        // Amount 0, paired with dangerousDriving index 22; again the code string holds the COURT
        // CHALLAN text.
        commercial.get(5).description = "Stopping without Bus stop";
        commercial.get(5).code = "66/192 MVA *, COURT CHALLAN";
        commercial.get(5).amount = 0;
        commercial.get(5).id = "120";
        commercial.get(5).catId = "4";

        commercial.get(6).description = "Particulars not printed / painted on Left side of the transport Vehicles";
        commercial.get(6).code = "SR 93, S 177*";
        commercial.get(6).amount = 100;
        commercial.get(6).id = "192";
        commercial.get(6).catId = "4";

        commercial.get(7).description = "Permit any person to be carried on the running board or otherwise than with in the body of the vehicle";
        commercial.get(7).code = "S 123, S 177*";
        commercial.get(7).amount = 100;
        commercial.get(7).id = "138";
        commercial.get(7).catId = "4";

        commercial.get(8).description = "Registration Mark not in clear and legible condition (Transport)";
        commercial.get(8).code = "CR 50, S 177*";
        commercial.get(8).amount = 100;
        commercial.get(8).id = "153";
        commercial.get(8).catId = "4";

        // Indices 9, 10 and 11 carry descriptions lettered a), b) and c), with code strings that
        // differ only in the final section number. They sit next to each other, so iterating in
        // list order meets them in letter order. Inserting an entry between them would split that
        // run.
        commercial.get(9).description = "a) Not exhibiting the registration mark of the vehicle other than prescribed manner";
        commercial.get(9).code = "CR 50 CR 50 (b)CR 50 (c), S177*";
        commercial.get(9).amount = 100;
        commercial.get(9).id = "154";
        commercial.get(9).catId = "4";

        commercial.get(10).description = "b) Not exhibiting the registration mark on the side";
        commercial.get(10).code = "CR 50 CR 50 (b)CR 50 (c), S178*";
        commercial.get(10).amount = 100;
        commercial.get(10).id = "155";
        commercial.get(10).catId = "4";

        commercial.get(11).description = "c) Not exhibiting the registration mark inside";
        commercial.get(11).code = "CR 50 CR 50 (b)CR 50 (c), S179*";
        commercial.get(11).amount = 100;
        commercial.get(11).id = "156";
        commercial.get(11).catId = "4";

        commercial.get(12).description = "Destination Board not illuminated";
        commercial.get(12).code = "SR 210, S 177*";
        commercial.get(12).amount = 100;
        commercial.get(12).id = "159";
        commercial.get(12).catId = "4";

        commercial.get(13).description = "Not exhibiting destination board in proper manner";
        commercial.get(13).code = "SR89(i), SR 209, S 177*";
        commercial.get(13).amount = 100;
        commercial.get(13).id = "161";
        commercial.get(13).catId = "4";

        commercial.get(14).description = "Not maintaining the vehicle in clear and sanitary condition";
        commercial.get(14).code = "SR 89(c), S 177*";
        commercial.get(14).amount = 100;
        commercial.get(14).id = "169";
        commercial.get(14).catId = "4";

        // Index 15 is the last slot, matching the loop bound of 16.
        commercial.get(15).description = "Exhibiting any advertisement on transport vehicle without sanction from transport authority";
        commercial.get(15).code = "SR 191, S 177*";
        commercial.get(15).amount = 100;
        commercial.get(15).id = "193";
        commercial.get(15).catId = "4";
    } // Adds commercial related challans to the Arraylist a.k.a commercial

    /**
     * Fills dangerousCommercial with 19 category-5 records at indices 0 to 18, appending blanks
     * and then assigning by index. The largest amounts are 3000 at indices 2 and 6; most of the
     * rest are 100.
     */
    private void addDangerousCommercialChallans(){
        for(int i=0;i<19;i++){
            Challan challan = new Challan();
            dangerousCommercial.add(challan);
        }

        // Indices 0 to 2 are overloading records by vehicle class, with amounts rising 1000, 2000
        // and 3000. Their code strings differ only in the final section number.
        dangerousCommercial.get(0).description = "Overloading with passengers or luggage violating the permit conditions, in the case of LMV";
        dangerousCommercial.get(0).code = "S 66, S 194*";
        dangerousCommercial.get(0).amount = 1000;
        dangerousCommercial.get(0).id = "144";
        dangerousCommercial.get(0).catId = "5";

        dangerousCommercial.get(1).description = "Overloading with passengers or luggage violating the permit conditions, in the case of MMV";
        dangerousCommercial.get(1).code = "S 66, S 195*";
        dangerousCommercial.get(1).amount = 2000;
        dangerousCommercial.get(1).id = "145";
        dangerousCommercial.get(1).catId = "5";

        dangerousCommercial.get(2).description = "Overloading with passengers or luggage violating the permit conditions, in the case of HMV";
        dangerousCommercial.get(2).code = "S 66, S 196*";
        dangerousCommercial.get(2).amount = 3000;
        dangerousCommercial.get(2).id = "146";
        dangerousCommercial.get(2).catId = "5";

        dangerousCommercial.get(3).description = "Top lights not fitted on the goods vehicle";
        dangerousCommercial.get(3).code = "CR 107, S 177*";
        dangerousCommercial.get(3).amount = 100;
        dangerousCommercial.get(3).id = "174";
        dangerousCommercial.get(3).catId = "5";

        dangerousCommercial.get(4).description = "Dangerous projection of goods";
        dangerousCommercial.get(4).code = "229 MMVR 29 RRR 177 MVA CR 93(8), S 177*";
        dangerousCommercial.get(4).amount = 100;
        dangerousCommercial.get(4).id = "15";
        dangerousCommercial.get(4).catId = "5";

        dangerousCommercial.get(5).description = "Overloading a goods vehicle";
        // amount holds only the flat 2000. The per-ton addition written in the code text is not
        // modeled. For a load two tons over, the field still reads 2000, while the text works out
        // to 2000 + 2 × 1000 = 4000.
        dangerousCommercial.get(5).code = "MMVR 93(u)(i) 177 MVA Rs. 2000/-plus 1000 for every additional ton.*";
        dangerousCommercial.get(5).amount = 2000;
        dangerousCommercial.get(5).id = "98";
        dangerousCommercial.get(5).catId = "5";

        // Here the sum written in the code text, 3000, equals the amount field set below.
        dangerousCommercial.get(6).description = "Carrying goods in a dangerous or hazardous manner";
        dangerousCommercial.get(6).code = "29 RRR 177 MVA Imprisonment and/or fine of Rs. 3000/-*";
        dangerousCommercial.get(6).amount = 3000;
        dangerousCommercial.get(6).id = "99";
        dangerousCommercial.get(6).catId = "5";

        dangerousCommercial.get(7).description = "High and Long / Load in Vehicles";
        dangerousCommercial.get(7).code = "29 RRR/177 MVA *";
        dangerousCommercial.get(7).amount = 100;
        dangerousCommercial.get(7).id = "104";
        dangerousCommercial.get(7).catId = "5";

        dangerousCommercial.get(8).description = "Carrying animals in goods vehicles in contravention of rules";
        dangerousCommercial.get(8).code = "MMVR 83 177 MVA *";
        dangerousCommercial.get(8).amount = 100;
        dangerousCommercial.get(8).id = "105";
        dangerousCommercial.get(8).catId = "5";

        dangerousCommercial.get(9).description = "Carrying persons dangerously or carrying persons in goods vehicles";
        dangerousCommercial.get(9).code = "MMVR 108 177 MVA *";
        dangerousCommercial.get(9).amount = 100;
        dangerousCommercial.get(9).id = "106";
        dangerousCommercial.get(9).catId = "5";

        // Same code string as motorVehicle index 34 ("MMVR 202 177 MVA *"), both at 100, though
        // the two sit in different lists with different catIds.
        dangerousCommercial.get(10).description = "Load on Tail Board";
        dangerousCommercial.get(10).code = "MMVR 202 177 MVA *";
        dangerousCommercial.get(10).amount = 100;
        dangerousCommercial.get(10).id = "112";
        dangerousCommercial.get(10).catId = "5";

        dangerousCommercial.get(11).description = "Carrying animals without providing sufficient safe room";
        dangerousCommercial.get(11).code = "SR 197, S 177*";
        dangerousCommercial.get(11).amount = 100;
        dangerousCommercial.get(11).id = "177";
        dangerousCommercial.get(11).catId = "5";

        dangerousCommercial.get(12).description = "Allowing passengers to be in the vehicles when fuel tank is replenished (while filling gas)";
        dangerousCommercial.get(12).code = "SR 89 (W), S 177 *";
        dangerousCommercial.get(12).amount = 100;
        dangerousCommercial.get(12).id = "179";
        dangerousCommercial.get(12).catId = "5";

        dangerousCommercial.get(13).description = "Internal Lighting not provided";
        dangerousCommercial.get(13).code = "SR 286, S 177*";
        dangerousCommercial.get(13).amount = 100;
        dangerousCommercial.get(13).id = "181";
        dangerousCommercial.get(13).catId = "5";

        dangerousCommercial.get(14).description = "Carrying goods in public service vehicle which is liable to foul the interior of the vehicle or to render it in sanitary";
        dangerousCommercial.get(14).code = "154 (1), S 177*";
        dangerousCommercial.get(14).amount = 100;
        dangerousCommercial.get(14).id = "";
        dangerousCommercial.get(14).catId = "5";

        dangerousCommercial.get(15).description = "Not deflecting the head lamp";
        dangerousCommercial.get(15).code = "CR 106 (1), S 177*";
        dangerousCommercial.get(15).amount = 100;
        dangerousCommercial.get(15).id = "183";
        dangerousCommercial.get(15).catId = "5";

        // Indices 16 and 17 have code strings that differ only in the final section number, and
        // both have amount 100.
        dangerousCommercial.get(16).description = "Carrying more than 6 persons in addition to driver in a goods carriage";
        dangerousCommercial.get(16).code = "SR 46 (3),(A), S 177*";
        dangerousCommercial.get(16).amount = 100;
        dangerousCommercial.get(16).id = "185";
        dangerousCommercial.get(16).catId = "5";

        dangerousCommercial.get(17).description = "Carrying more persons in cabin beyond the number permitted";
        dangerousCommercial.get(17).code = "SR 46 (3),(A), S 178*";
        dangerousCommercial.get(17).amount = 100;
        dangerousCommercial.get(17).id = "187";
        dangerousCommercial.get(17).catId = "5";

        // Index 18 is the last slot, one below the loop bound of 19.
        dangerousCommercial.get(18).description = "Cause to allow a motor vehicle to be left in a position likely to cause undue inconvenience to other road users";
        dangerousCommercial.get(18).code = "S 122, S 177*";
        dangerousCommercial.get(18).amount = 100;
        dangerousCommercial.get(18).id = "189";
        dangerousCommercial.get(18).catId = "5";
    } // Adds dangerous commercial related challans to the Arraylist a.k.a. dangerousCommercial

    /**
     * Fills parking with 18 category-6 records at indices 0 to 17. Every amount in this list is
     * 100, so a parking total is 100 times the count; three parking records give 300. It follows
     * the same append-then-assign pattern as the other fill methods.
     */
    private void addParkingChallans(){
        for(int i=0;i<18;i++){
            Challan challan = new Challan();
            parking.add(challan);
        }

        // catId "6" here matches the digit checked in the constructor. ids start at 72, then jump
        // back to 73, 11 and 17, so list order is not id order.
        parking.get(0).description = "Leaving vehicle unoccupied with engine Left On";
        parking.get(0).code = "126-177 MVA *";
        parking.get(0).amount = 100;
        parking.get(0).id = "72";
        parking.get(0).catId = "6";

        // Indices 1 and 2 share code text apart from a trailing " *", and index 2's description
        // extends index 1's.
        parking.get(1).description = "Leaving vehicle in unsafe position";
        parking.get(1).code = "122 177 MVA";
        parking.get(1).amount = 100;
        parking.get(1).id = "73";
        parking.get(1).catId = "6";

        parking.get(2).description = "Leaving vehicle in unsafe position, or dangerous position or causing inconvenience to others";
        parking.get(2).code = "122 177 MVA *";
        parking.get(2).amount = 100;
        parking.get(2).id = "11";
        parking.get(2).catId = "6";

        parking.get(3).description = "Parking in the direction of flow of traffic";
        parking.get(3).code = "22(a) RRR 177 MVA *";
        parking.get(3).amount = 100;
        parking.get(3).id = "17";
        parking.get(3).catId = "6";

        // Indices 4, 5, 6, 9, 10 and 17 all carry the identical code string "15(2) RRR 177 MVA *".
        // code is not a key, so a lookup by code alone returns several parking records.
        parking.get(4).description = "Parking against flow of traffic";
        parking.get(4).code = "15(2) RRR 177 MVA *";
        parking.get(4).amount = 100;
        parking.get(4).id = "18";
        parking.get(4).catId = "6";

        parking.get(5).description = "Parking causing Obstruction";
        parking.get(5).code = "15(2) RRR 177 MVA *";
        parking.get(5).amount = 100;
        parking.get(5).id = "19";
        parking.get(5).catId = "6";

        parking.get(6).description = "Parking in No Parking Area";
        parking.get(6).code = "15(2) RRR 177 MVA *";
        parking.get(6).amount = 100;
        parking.get(6).id = "20";
        parking.get(6).catId = "6";

        parking.get(7).description = "Parking in front of a gate";
        parking.get(7).code = "15(2)(viii) RRR 177 MVA *";
        parking.get(7).amount = 100;
        parking.get(7).id = "22";
        parking.get(7).catId = "6";

        // The description differs from index 5's only in letter case, and the code differs too. A
        // case-insensitive match on description returns both records.
        parking.get(8).description = "Parking causing obstruction";
        parking.get(8).code = "15(1) RRR 177 MVA *";
        parking.get(8).amount = 100;
        parking.get(8).id = "23";
        parking.get(8).catId = "6";

        parking.get(9).description = "Parking away from footpath towards road";
        parking.get(9).code = "15(2) RRR 177 MVA *";
        parking.get(9).amount = 100;
        parking.get(9).id = "123";
        parking.get(9).catId = "6";

        parking.get(10).description = "Parking on a Taxi Stand";
        parking.get(10).code = "15(2) RRR 177 MVA *";
        parking.get(10).amount = 100;
        parking.get(10).id = "126";
        parking.get(10).catId = "6";

        parking.get(11).description = "Parking in not any prescribed manner";
        parking.get(11).code = "15(1) RRR 177 MVA *";
        parking.get(11).amount = 100;
        parking.get(11).id = "127";
        parking.get(11).catId = "6";

        parking.get(12).description = "Parking on Bridge";
        parking.get(12).code = "15(2) (i) RRR 177 MVA *";
        parking.get(12).amount = 100;
        parking.get(12).id = "128";
        parking.get(12).catId = "6";

        // Indices 13 and 16 share the code "15(i) RRR 177 MVA *", while index 12 uses "15(2) (i)";
        // the strings are compared as written, never normalised.
        parking.get(13).description = "Parking at Traffic Island";
        parking.get(13).code = "15(i) RRR 177 MVA *";
        parking.get(13).amount = 100;
        parking.get(13).id = "129";
        parking.get(13).catId = "6";

        parking.get(14).description = "Parked on Pedestrian Crossing";
        parking.get(14).code = "15(2)(iii) RRR 177 MVA *";
        parking.get(14).amount = 100;
        parking.get(14).id = "131";
        parking.get(14).catId = "6";

        parking.get(15).description = "Parking on Footpath";
        parking.get(15).code = "15(2)(ii) RRR 177 MVA *";
        parking.get(15).amount = 100;
        parking.get(15).id = "132";
        parking.get(15).catId = "6";

        parking.get(16).description = "Parking at any Corner";
        parking.get(16).code = "15(i) RRR 177 MVA *";
        parking.get(16).amount = 100;
        parking.get(16).id = "137";
        parking.get(16).catId = "6";

        // Index 17 is the last slot, one below the loop bound of 18. The number inside the
        // description is plain text, never read as data.
        parking.get(17).description = "Parking within 15 meters on either side of Bus Stop";
        parking.get(17).code = "15(2) RRR 177 MVA *";
        parking.get(17).amount = 100;
        parking.get(17).id = "140";
        parking.get(17).catId = "6";
    } // Adds parking related challans to the Arraylist a.k.a. parking
}
