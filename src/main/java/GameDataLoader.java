/*
 * Parses the game's plain-text option files into static tables: boss labels, character buttons,
 * tasks, item types with their details, monsters, monster images, map tile values, hint texts,
 * exit entries and magic records. Each loader reads a whole file through GameCanvas.readText,
 * takes the record count from the "@count" line to size its array, and then walks the text forward
 * with indexOf, starting each field search where the previous field ended. Within a record, fields
 * are "@key=value" pieces separated by '|' and closed by "\r\n", or in some files each field sits
 * on its own line. None of the loaders reads a table another one writes. A malformed number, a
 * missing key or a non-CRLF line end throws partway through and leaves that table partly filled.
 */
import java.util.Vector;

public final class GameDataLoader {
    /**
     * Text source for the two instance loaders, loadMapMan and loadMan; the static loaders take
     * their GameCanvas as an argument instead.
     */
    GameCanvas resources;

    public GameDataLoader(GameCanvas gameCanvas) {
        this.resources = gameCanvas;
    }

    final void loadMapMan() {
        int iIndex = 0;
        int iStartIndex = 0;
        int iEndIndex = 0;
        String str = this.resources.readText("/option/mapman.txt");
        String src = "";
        iIndex = str.indexOf("@count=", 0);
        iStartIndex = str.indexOf("=", iIndex);
        // iEndIndex now sits on the CRLF after the count, and the first record search starts from
        // there.
        iEndIndex = str.indexOf("\r\n", iIndex);
        String str3 = "";
        // The pre-increment steps past '=', so "@count=3\r\n" yields "3".
        String str4 = str.substring(++iStartIndex, iEndIndex);
        GameScreen.bossDefs = new NamedValue[Integer.parseInt(str4)];
        for(int i = 0; i < GameScreen.bossDefs.length; i++) {
            // The searches are nested: "@mapman" is found after the previous record's end, then
            // "@id=" after that, then its '='. Records are therefore read strictly in file order,
            // and the id runs up to the next '|'.
            iIndex = str.indexOf("=", str.indexOf("@id=", str.indexOf("@mapman", iEndIndex)));
            iEndIndex = str.indexOf("|", iIndex);
            str4 = str.substring(iIndex + 1, iEndIndex);
            // the id is parsed but not stored
            Integer.parseInt(str4);
            str3 = "@src=";
            // "@src=" is searched from the end of the id, so it must follow the id in the same
            // record, and its value runs to the end of the line.
            iStartIndex = str.indexOf("=", str.indexOf(str3, iEndIndex));
            iEndIndex = str.indexOf("\r\n", iStartIndex);
            str4 = str.substring(iStartIndex + 1, iEndIndex);
            src = str4;
            GameScreen.bossDefs[i] = new NamedValue();
            GameScreen.bossDefs[i].label  = src;
        }
    }

    final void loadMan() {
        int iStartIndex = 0;
        int iEndIndex = 0;
        String str = this.resources.readText("/option/man.txt");
        int id = 0;
        int price = 0;
        String title = "";
        String detail = "";
        iStartIndex = str.indexOf("@count=", 0);
        iStartIndex = str.indexOf("=", iStartIndex);
        iEndIndex = str.indexOf("\r\n", iStartIndex);
        String str4 = "";
        String str5 = str.substring(++iStartIndex, iEndIndex);
        // entry 0 stays empty
        GameScreen.buttons = new ItemInfo[Integer.parseInt(str5) + 1];
        // Records fill indexes 1 through count. With "@count=2", the array has length 3, and
        // buttons[0] is left null.
        for(int i = 1; i < GameScreen.buttons.length; i++) {
            iStartIndex = str.indexOf("@man|", iEndIndex);
            // The "@id=" search starts at this record's "@man|", so an "@id=" earlier in the file
            // cannot match.
            iStartIndex = str.indexOf("=", str.indexOf("@id=", iStartIndex));
            iEndIndex = str.indexOf("|", iStartIndex);
            str5 = str.substring(iStartIndex + 1, iEndIndex);
            id = Integer.parseInt(str5);
            str4 = "@mapManID=";
            iStartIndex = str.indexOf("=", str.indexOf(str4, iEndIndex));
            iEndIndex = str.indexOf("|", iStartIndex);
            str5 = str.substring(iStartIndex + 1, iEndIndex);
            // The "@mapManID" value is held in the local named price.
            price = Integer.parseInt(str5);
            str4 = "@headPath=";
            iStartIndex = str.indexOf("=", str.indexOf(str4, iEndIndex));
            iEndIndex = str.indexOf("|", iStartIndex);
            str5 = str.substring(iStartIndex + 1, iEndIndex);
            detail = str5;
            str4 = "@name=";
            iStartIndex = str.indexOf("=", str.indexOf(str4, iEndIndex));
            // "@name=" is the last field, so it ends at the line break rather than at a '|'.
            iEndIndex = str.indexOf("\r\n", iStartIndex);
            str5 = str.substring(iStartIndex + 1, iEndIndex);
            title = str5;
            GameScreen.buttons[i] = new ItemInfo();
            GameScreen.buttons[i].detail = detail;
            GameScreen.buttons[i].title = title;
            // ItemInfo.price receives the "@id" value and count receives the "@mapManID" value.
            // detail holds "@headPath" and title holds "@name".
            GameScreen.buttons[i].price = id;
            GameScreen.buttons[i].count = price;
        }
    }

    static void loadTasks(GameCanvas gameCanvas) {
        int iStartIndex = 0;
        int iEndIndex = 0;
        String str = gameCanvas.readText("/option/task.txt");
        int id = 0;              // task ID
        int sw = 0;
        String name = "";
        // "@count" is matched without its '=', so the first '=' after it opens the value.
        iStartIndex = str.indexOf("@count", 0);
        iStartIndex = str.indexOf("=", iStartIndex);
        iEndIndex = str.indexOf("\r\n", iStartIndex);
        String str3 = "";
        String str4 = str.substring(++iStartIndex, iEndIndex);
        TargetEntry.entries = new TaskEntry[Integer.parseInt(str4)];
        for(int i = 0; i < TargetEntry.entries.length; i++) {
            // The search chain starts at the end of the previous record, finds "@task|", then
            // "@id=" inside it, then the '='.
            iStartIndex = str.indexOf("=", str.indexOf("@id=", str.indexOf("@task|", iEndIndex)));
            iEndIndex = str.indexOf("|", iStartIndex);
            str4 = str.substring(iStartIndex + 1, iEndIndex);
            id = Integer.parseInt(str4);
            str3 = "@sw=";
            iStartIndex = str.indexOf("=", str.indexOf(str3, iEndIndex));
            iEndIndex = str.indexOf("|", iStartIndex);
            str4 = str.substring(iStartIndex + 1, iEndIndex);
            // The "@sw=" value must be an integer, or parseInt throws and the remaining entries
            // stay null.
            sw = Integer.parseInt(str4);
            str3 = "@name=";
            iStartIndex = str.indexOf("=", str.indexOf(str3, iEndIndex));
            iEndIndex = str.indexOf("|", iStartIndex);
            str4 = str.substring(iStartIndex + 1, iEndIndex);
            name = str4;
            str3 = "@intro=";
            iStartIndex = str.indexOf("=", str.indexOf(str3, iEndIndex));
            // "@intro=" is the last field of a task, so it is read up to the line break, which
            // also places iEndIndex for the next record.
            iEndIndex = str.indexOf("\r\n", iStartIndex);
            // the intro is read but not stored
            str4 = str.substring(iStartIndex + 1, iEndIndex);
            TargetEntry.entries[i] = new TaskEntry();
            TargetEntry.entries[i].id = id;
            TargetEntry.entries[i].swValue = sw;
            TargetEntry.entries[i].name = name;
        }
    }

    static void loadItemTypes(GameCanvas gameCanvas) {
        int iStartIndex = 0;
        int iEndIndex = 0;
        String str = gameCanvas.readText("/option/itemType.txt");
        int id = 0;
        boolean isU = false;
        boolean isE = false;
        boolean isW = false;
        boolean isDrop = false;
        boolean isShopShow = true;
        int imgID = 0;
        int swPrice = 0;
        int duanCount = 0;
        int useCount = 0;
        int price = 0;
        String name = "";
        String imgPath = "";
        String intro = "";
        String att = "";
        boolean isShow = true;
        boolean isStone = false;
        int lev = 0;
        iStartIndex = str.indexOf("@count", 0);
        iStartIndex = str.indexOf("=", iStartIndex);
        iEndIndex = str.indexOf("\r\n", iStartIndex);
        String str3 = "";
        String str4 = str.substring(++iStartIndex, iEndIndex);
        // One expression sizes both tables. weaponClasses gets count slots, and itemBags gets the
        // same length, so a bag index matches a type index.
        GameScreen.itemBags = new Vector[(SkillNode.weaponClasses = new ItemType[Integer.parseInt(str4)]).length];
        for(iStartIndex = 0; iStartIndex < GameScreen.itemBags.length; iStartIndex++) {
            GameScreen.itemBags[iStartIndex] = new Vector();
        }
        // Header fields are searched from the end of the count line, so "@imgPath" and "@onePrice"
        // must come before the first item type.
        iStartIndex = str.indexOf("=", str.indexOf("@imgPath", iEndIndex));
        iEndIndex = str.indexOf("\r\n", iStartIndex);
        str4 = str.substring(++iStartIndex, iEndIndex);
        // The header image path is kept in SkillNode.fallbackName.
        SkillNode.fallbackName = str4;
        str3 = "@onePrice";
        iStartIndex = str.indexOf("=", str.indexOf(str3, iEndIndex));
        iEndIndex = str.indexOf("\r\n", iStartIndex);
        str4 = str.substring(++iStartIndex, iEndIndex);
        // the single price is parsed but not stored
        Integer.parseInt(str4);

        for(int i = 0; i < SkillNode.weaponClasses.length; i++) {
            // === item type id.
            iStartIndex = str.indexOf("@itemType|", iEndIndex);
            iStartIndex = str.indexOf("=", str.indexOf("@id", iStartIndex));
            iEndIndex = str.indexOf("|", iStartIndex);
            str4 = str.substring(iStartIndex + 1, iEndIndex);
            id = Integer.parseInt(str4);
            // === isU.
            isU = false;
            str3 = "@isU=";
            iStartIndex = str.indexOf("=", str.indexOf(str3, iEndIndex));
            iEndIndex = str.indexOf("|", iStartIndex);
            str4 = str.substring(iStartIndex + 1, iEndIndex);
            if(str4.equals("false")) isU = false;
            else if(str4.equals("true")) isU = true;
            // === isE.
            isE = false;
            str3 = "@isE=";
            iStartIndex = str.indexOf("=", str.indexOf(str3, iEndIndex));
            iEndIndex = str.indexOf("|", iStartIndex);
            str4 = str.substring(iStartIndex + 1, iEndIndex);
            if(str4.equals("false")) isE = false;
            else if(str4.equals("true")) isE = true;
            // === isW.
            isW = false;
            str3 = "@isW=";
            iStartIndex = str.indexOf("=", str.indexOf(str3, iEndIndex));
            iEndIndex = str.indexOf("|", iStartIndex);
            str4 = str.substring(iStartIndex + 1, iEndIndex);
            if(str4.equals("false")) isW = false;
            else if(str4.equals("true")) isW = true;
            // === isDrop.
            str3 = "@isDrop=";
            iStartIndex = str.indexOf("=", str.indexOf(str3, iEndIndex));
            iEndIndex = str.indexOf("|", iStartIndex);
            str4 = str.substring(iStartIndex + 1, iEndIndex);
            // Only the exact text "true" sets isDrop. Any other value, including an empty one,
            // clears it, so no value carries over between types.
            if(str4.equals("true")) isDrop = true;
            else isDrop = false;
            // === isShopShow.
            isShopShow = true;
            str3 = "@isShopShow=";
            iStartIndex = str.indexOf("=", str.indexOf(str3, iEndIndex));
            iEndIndex = str.indexOf("|", iStartIndex);
            str4 = str.substring(iStartIndex + 1, iEndIndex);
            if(str4.equals("false")) isShopShow = false;
            else if(str4.equals("true")) isShopShow = true;
            // === imgID, parsed but not stored for the type.
            str3 = "@imgID=";
            iStartIndex = str.indexOf("=", str.indexOf(str3, iEndIndex));
            iEndIndex = str.indexOf("|", iStartIndex);
            str4 = str.substring(iStartIndex + 1, iEndIndex);
            Integer.parseInt(str4);
            // === name.
            str3 = "|@name=";
            iStartIndex = str.indexOf("=", str.indexOf(str3, iEndIndex));
            iEndIndex = str.indexOf("|", iStartIndex);
            str4 = str.substring(iStartIndex + 1, iEndIndex);
            name = str4;
            // === imgPath.
            str3 = "|@imgPath=";
            iStartIndex = str.indexOf("=", str.indexOf(str3, iEndIndex));
            iEndIndex = str.indexOf("|", iStartIndex);
            str4 = str.substring(iStartIndex + 1, iEndIndex);
            imgPath = str4;
            // === count.
            str3 = "|@itemCount";
            // "@itemCount" is the last field of a type line, so it ends at the line break. Its
            // value sizes the skills array, and the inner loop fills it.
            iStartIndex = str.indexOf("=", str.indexOf(str3, iEndIndex));
            iEndIndex = str.indexOf("\r\n", iStartIndex);
            str4 = str.substring(iStartIndex + 1, iEndIndex);
            int count = Integer.parseInt(str4);
            // === item type.
            SkillNode.weaponClasses[i] = new ItemType();
            // The flags map to differently named fields: isE to available, isW to locked, isU to
            // single, isDrop to discardable and isShopShow to shownInShop.
            SkillNode.weaponClasses[i].type = id;
            SkillNode.weaponClasses[i].iconPath = imgPath;
            SkillNode.weaponClasses[i].available = isE;
            SkillNode.weaponClasses[i].name = name;
            SkillNode.weaponClasses[i].locked = isW;
            SkillNode.weaponClasses[i].skills = new SkillData[count];
            SkillNode.weaponClasses[i].shownInShop = isShopShow;
            SkillNode.weaponClasses[i].single = isU;
            SkillNode.weaponClasses[i].discardable = isDrop;

            // With itemCount 0 this loop does not run, and the type gets an empty skills array.
            for(int j = 0; j < SkillNode.weaponClasses[i].skills.length; j++) {
                // === item detail id.
                iStartIndex = str.indexOf("@itemDetail|", iEndIndex);
                str3 = "@id=";
                iStartIndex = str.indexOf("=", str.indexOf(str3, iStartIndex));
                iEndIndex = str.indexOf("|", iStartIndex);
                str4 = str.substring(iStartIndex + 1, iEndIndex);
                id = Integer.parseInt(str4);
                // === isShow.
                isShow = true;
                str3 = "|@isShow=";
                iStartIndex = str.indexOf("=", str.indexOf(str3, iEndIndex));
                iEndIndex = str.indexOf("|", iStartIndex);
                str4 = str.substring(iStartIndex + 1, iEndIndex);
                if(str4.equals("true")) isShow = true;
                else if(str4.equals("false")) isShow = false;
                // === isStone.
                str3 = "|@isStone=";
                iStartIndex = str.indexOf("=", str.indexOf(str3, iEndIndex));
                iEndIndex = str.indexOf("|", iStartIndex);
                str4 = str.substring(iStartIndex + 1, iEndIndex);
                if(str4.equals("true")) isStone = true;
                else isStone = false;
                // === duanCount.
                str3 = "|@duanCount=";
                iStartIndex = str.indexOf("=", str.indexOf(str3, iEndIndex));
                iEndIndex = str.indexOf("|", iStartIndex);
                str4 = str.substring(iStartIndex + 1, iEndIndex);
                duanCount = Integer.parseInt(str4);
                // === att, seven comma separated values.
                str3 = "@att=";
                iStartIndex = str.indexOf("=", str.indexOf(str3, iEndIndex));
                iEndIndex = str.indexOf("|", iStartIndex);
                str4 = str.substring(iStartIndex + 1, iEndIndex);
                att = str4;
                // A new array is made for each detail, so every SkillData owns its bonuses rather
                // than sharing one array.
                int[] attributes = new int[7];
                int attStart = 0;
                // Each pass cuts at the next comma, and the seventh pass finds none and takes the
                // rest. For example, "5,0,3,0,0,0,1" gives {5,0,3,0,0,0,1}. Values beyond the
                // seventh are ignored. Fewer than seven values make a later pass start past the
                // end of the string, and substring throws.
                for(int k = 0; k < attributes.length; k++) {
                    int attEnd = att.indexOf(",", attStart);
                    if(attEnd == -1) attEnd = att.length();
                    String attStr = att.substring(attStart, attEnd);
                    attStart = attEnd + 1;
                    attributes[k] = Integer.parseInt(attStr);
                }
                // === lev.
                str3 = "|@lev=";
                iStartIndex = str.indexOf("=", str.indexOf(str3, iEndIndex));
                iEndIndex = str.indexOf("|", iStartIndex);
                str4 = str.substring(iStartIndex + 1, iEndIndex);
                lev = Integer.parseInt(str4);
                // === useCount.
                str3 = "@useCount";
                // "@useCount" is matched without its '=', and the following '=' opens the value.
                iStartIndex = str.indexOf("=", str.indexOf(str3, iEndIndex));
                iEndIndex = str.indexOf("|", iStartIndex);
                str4 = str.substring(iStartIndex + 1, iEndIndex);
                useCount = Integer.parseInt(str4);
                // === imgID.
                str3 = "|@imgID=";
                iStartIndex = str.indexOf("=", str.indexOf(str3, iEndIndex));
                iEndIndex = str.indexOf("|", iStartIndex);
                str4 = str.substring(iStartIndex + 1, iEndIndex);
                imgID = Integer.parseInt(str4);
                // === r, g and b are parsed but not stored.
                str3 = "@r=";
                // The colour values must still be integers, because parseInt throws on anything
                // else even though the results are discarded.
                iStartIndex = str.indexOf("=", str.indexOf(str3, iEndIndex));
                iEndIndex = str.indexOf("|", iStartIndex);
                str4 = str.substring(iStartIndex + 1, iEndIndex);
                Integer.parseInt(str4);
                str3 = "@g=";
                iStartIndex = str.indexOf("=", str.indexOf(str3, iEndIndex));
                iEndIndex = str.indexOf("|", iStartIndex);
                str4 = str.substring(iStartIndex + 1, iEndIndex);
                Integer.parseInt(str4);
                str3 = "@b=";
                iStartIndex = str.indexOf("=", str.indexOf(str3, iEndIndex));
                iEndIndex = str.indexOf("|", iStartIndex);
                str4 = str.substring(iStartIndex + 1, iEndIndex);
                Integer.parseInt(str4);
                // === price.
                str3 = "@price=";
                iStartIndex = str.indexOf("=", str.indexOf(str3, iEndIndex));
                iEndIndex = str.indexOf("|", iStartIndex);
                str4 = str.substring(iStartIndex + 1, iEndIndex);
                price = Integer.parseInt(str4);
                // === swPrice, optional and directly after the price.
                swPrice = 0;
                // This peeks at the nine characters after the price's closing '|', which is
                // exactly the length of "@swprice=". The key is taken only when it comes right
                // after the price. Otherwise grade stays 0 and iEndIndex stays on the price. If
                // fewer than ten characters remain after that '|', substring throws.
                str4 = str.substring(iEndIndex + 1, iEndIndex + 10);
                if(str4.equals("@swprice=")) {
                    str3 = "@swprice=";
                    iStartIndex = str.indexOf("=", str.indexOf(str3, iEndIndex));
                    iEndIndex = str.indexOf("|", iStartIndex);
                    str4 = str.substring(iStartIndex + 1, iEndIndex);
                    swPrice = Integer.parseInt(str4);
                }
                // === name.
                str3 = "@name=";
                iStartIndex = str.indexOf("=", str.indexOf(str3, iEndIndex));
                iEndIndex = str.indexOf("|", iStartIndex);
                str4 = str.substring(iStartIndex + 1, iEndIndex);
                name = str4;
                // === intro.
                str3 = "@intro=";
                iStartIndex = str.indexOf("=", str.indexOf(str3, iEndIndex));
                // "@intro=" closes the detail line, and its end is where the next detail or type
                // search begins.
                iEndIndex = str.indexOf("\r\n", iStartIndex);
                str4 = str.substring(iStartIndex + 1, iEndIndex);
                intro = str4;
                // === item detail.
                SkillNode.weaponClasses[i].skills[j] = new SkillData();
                // Fields map as follows: duanCount to forgeLimit, lev to requirement, useCount to
                // maxLevel, price to cost, swPrice to grade, imgID to iconIndex and isShow to
                // learnable.
                SkillNode.weaponClasses[i].skills[j].id = id;
                SkillNode.weaponClasses[i].skills[j].forgeLimit = duanCount;
                SkillNode.weaponClasses[i].skills[j].bonuses = attributes;
                SkillNode.weaponClasses[i].skills[j].name = name;
                SkillNode.weaponClasses[i].skills[j].stone = isStone;
                SkillNode.weaponClasses[i].skills[j].description = intro;
                SkillNode.weaponClasses[i].skills[j].requirement = lev;
                SkillNode.weaponClasses[i].skills[j].maxLevel = useCount;
                SkillNode.weaponClasses[i].skills[j].cost = price;
                SkillNode.weaponClasses[i].skills[j].grade = swPrice;
                SkillNode.weaponClasses[i].skills[j].iconIndex = imgID;
                SkillNode.weaponClasses[i].skills[j].learnable = isShow;
            }
        }
    }

    static void loadMonsters(GameCanvas gameCanvas) {
        int iStartIndex = 0;
        int iEndIndex = 0;
        String str = gameCanvas.readText("/option/monster.txt");
        String name = "";
        int useWID = 0;
        int monsterimgID = 0;
        String baseAtt = "";
        int dropItem[][] = null;
        String drop;
        iStartIndex = str.indexOf("@count", 0);
        int eqIndex = str.indexOf("=", iStartIndex);
        iEndIndex = str.indexOf("\r\n", eqIndex);
        drop = "";
        // eqIndex is advanced past '=' so that only the count digits are cut out.
        String str5 = str.substring(++eqIndex, iEndIndex);
        BattleUnit.unitData = new FrameData[Integer.parseInt(str5)];
        for(int i = 0; i < BattleUnit.unitData.length; i++) {
            // Each monster search starts at the end of the previous record's "@item=" line.
            iStartIndex = str.indexOf("@monster", iEndIndex);
            // === id, parsed but not stored.
            int stringPosition = str.indexOf("@id", iStartIndex);
            eqIndex = str.indexOf("=", stringPosition);
            iEndIndex = str.indexOf("|", eqIndex);
            str5 = str.substring(eqIndex + 1, iEndIndex);
            Integer.parseInt(str5);
            // === type, parsed but not stored.
            stringPosition = str.indexOf("@type", iEndIndex);
            iStartIndex = str.indexOf("=", stringPosition);
            iEndIndex = str.indexOf("|", iStartIndex);
            str5 = str.substring(iStartIndex + 1, iEndIndex);
            Integer.parseInt(str5);
            // === name.
            stringPosition = str.indexOf("@name", iEndIndex);
            iStartIndex = str.indexOf("=", stringPosition);
            iEndIndex = str.indexOf("|", iStartIndex);
            str5 = str.substring(iStartIndex + 1, iEndIndex);
            name = str5;
            // useWID.
            stringPosition = str.indexOf("@useWID", iEndIndex);
            iStartIndex = str.indexOf("=", stringPosition);
            iEndIndex = str.indexOf("|", iStartIndex);
            str5 = str.substring(iStartIndex + 1, iEndIndex);
            useWID = Integer.parseInt(str5);
            // monsterimgID.
            stringPosition = str.indexOf("@monsterimgID=", iEndIndex);
            iStartIndex = str.indexOf("=", stringPosition);
            iEndIndex = str.indexOf("|", iStartIndex);
            str5 = str.substring(iStartIndex + 1, iEndIndex);
            monsterimgID = Integer.parseInt(str5);
            // baseAtt, seven comma separated values.
            stringPosition = str.indexOf("@baseAtt=", iEndIndex);
            iStartIndex = str.indexOf("=", stringPosition);
            iEndIndex = str.indexOf("|", iStartIndex);
            str5 = str.substring(iStartIndex + 1, iEndIndex);
            baseAtt = str5;
            // A new array is made for each monster, so units never share base values. The
            // seven-value rule here works as in the item loader: too few values throw, and extras
            // are ignored.
            int[] baseAttributes = new int[7];
            int attStart = 0;
            for(int k = 0; k < baseAttributes.length; k++) {
                int attEnd = baseAtt.indexOf(",", attStart);
                if(attEnd == -1) attEnd = baseAtt.length();
                String attStr = baseAtt.substring(attStart, attEnd);
                attStart = attEnd + 1;
                baseAttributes[k] = Integer.parseInt(attStr);
            }
            // dropItem, comma separated "id&value" pairs.
            stringPosition = str.indexOf("@item=", iEndIndex);
            iStartIndex = str.indexOf("=", stringPosition);
            // "@item=" is the last field and runs to the line end, so an empty drop list is an
            // empty string.
            iEndIndex = str.indexOf("\r\n", iStartIndex);
            str5 = str.substring(iStartIndex + 1, iEndIndex);
            drop = str5;
            
            // The reset means a monster with an empty drop list gets null rather than the previous
            // monster's drops.
            dropItem = null;
            if(drop != null && !drop.equals("")) {
                int dropStartIndex = 0;
                int dropEndIndex = 0;
                Vector dropVector = new Vector();
                // Each pass takes the text before the next comma as one "id&value" pair.
                // dropStartIndex then moves past the comma.
                for(dropEndIndex = drop.indexOf(",", 0); dropEndIndex != -1; dropEndIndex = drop.indexOf(",", dropStartIndex)) {
                    String dropStr = drop.substring(dropStartIndex, dropEndIndex);
                    // commaIndex holds the position of '&'. A pair without '&', or an empty pair
                    // left by a trailing comma, makes substring(0, -1) throw.
                    int commaIndex = dropStr.indexOf("&", 0);
                    int intArr[] = {Integer.parseInt(dropStr.substring(0, commaIndex)),
                            Integer.parseInt(dropStr.substring(commaIndex + 1, dropStr.length()))};
                    dropVector.addElement(intArr);
                    dropStartIndex = dropEndIndex + 1;
                }
                // The loop stops only when no comma remains, so this branch always runs and adds
                // the text after the last comma. For "5&30,7&10", the loop adds {5,30} and this
                // branch adds {7,10}. With no comma at all, the whole string is one pair.
                if(dropEndIndex == -1) {
                    String dropStr = drop.substring(dropStartIndex, drop.length());
                    int commaIndex = dropStr.indexOf("&", 0);
                    int intArr[] = {Integer.parseInt(dropStr.substring(0, commaIndex)),
                            Integer.parseInt(dropStr.substring(commaIndex + 1, dropStr.length()))};
                    dropVector.addElement(intArr);
                }
                int dropSize = dropVector.size();
                if(dropSize > 0) {
                    // The two-element rows made here are replaced by the arrays built during
                    // parsing. dropItem[j] is the j-th pair in file order.
                    dropItem = new int[dropSize][2];
                    for(int j = 0; j < dropSize; j++) {
                        dropItem[j] = (int[])dropVector.elementAt(j);
                    }
                }
            }
            BattleUnit.unitData[i] = new FrameData();
            BattleUnit.unitData[i].name = name;
            BattleUnit.unitData[i].startFrame = monsterimgID;
            // FrameData gets useWID in frameCount, the image id in startFrame, the base values in
            // durations and the drop pairs, or null, in frameRects.
            BattleUnit.unitData[i].frameCount = useWID;
            BattleUnit.unitData[i].durations = baseAttributes;
            BattleUnit.unitData[i].frameRects = dropItem;
        }
    }

    static void loadMonsterImages(GameCanvas gameCanvas) {
        int iStartIndex = 0;
        int iEndIndex = 0;
        String str = gameCanvas.readText("/option/monsterimg.txt");
        iStartIndex = str.indexOf("@count", 0);
        iStartIndex = str.indexOf("=", iStartIndex);
        iEndIndex = str.indexOf("\r\n", iStartIndex);
        String str3 = "";
        String str4 = str.substring(++iStartIndex, iEndIndex);
        SkillLevelTable.entries = new MonsterImage[Integer.parseInt(str4)];
        for(int i = 0; i < SkillLevelTable.entries.length; i++) {
            int id = 0;
            String src = "";
            str3 = "@monsterimg";
            // The "@id=" search starts from this record's "@monsterimg" tag, which is itself
            // searched from the end of the previous record.
            iStartIndex = str.indexOf("=", str.indexOf("@id=", str.indexOf(str3, iEndIndex)));
            iEndIndex = str.indexOf("|", iStartIndex);
            str4 = str.substring(iStartIndex + 1, iEndIndex);
            id = Integer.parseInt(str4);
            str3 = "|@src=";
            iStartIndex = str.indexOf("=", str.indexOf(str3, iEndIndex));
            // "|@src=" is the last field, so the path runs to the line break.
            iEndIndex = str.indexOf("\r\n", iStartIndex);
            str4 = str.substring(iStartIndex + 1, iEndIndex);
            src = str4;
            MonsterImage monsterImage = new MonsterImage();
            monsterImage.id = id;
            monsterImage.source = src;
            SkillLevelTable.entries[i] = monsterImage;
        }
    }
    
    static void loadMapValues(GameCanvas gameCanvas) {
        int iStartIndex = 0;
        int iEndIndex = 0;
        int stringPosition = 0;
        String str = gameCanvas.readText("/option/mapValue.txt");
        iStartIndex = str.indexOf("@count", 0);
        iStartIndex = str.indexOf("=", iStartIndex);
        iEndIndex = str.indexOf("\r\n", iStartIndex);
        String str6 = str.substring(++iStartIndex, iEndIndex);
        int count = Integer.parseInt(str6);
        // Both arrays share the count, so tileNames[k] names the map whose values are in
        // tileIndices[k].
        TileMap.tileNames = new String[count];
        TileMap.tileIndices = new int[count][];
        for(int index = 0; index < count; index++) {
            stringPosition = str.indexOf("@mapName=", iEndIndex);
            iStartIndex = str.indexOf("=", stringPosition);
            iEndIndex = str.indexOf("\r\n", iStartIndex);
            str6 = str.substring(iStartIndex + 1, iEndIndex);
            TileMap.tileNames[index] = str6;
            String str7 = "@mapTileCount=";
            stringPosition = str.indexOf(str7, iEndIndex);
            iStartIndex = str.indexOf("=", stringPosition);
            iEndIndex = str.indexOf("\r\n", iStartIndex);
            str6 = str.substring(iStartIndex + 1, iEndIndex);
            // tileCount sizes this map's row. The detail line must hold at least that many
            // entries, and any extras are ignored.
            int tileCount = Integer.parseInt(str6);
            TileMap.tileIndices[index] = new int[tileCount];
            str7 = "@detail=";
            stringPosition = str.indexOf(str7, iEndIndex);
            iStartIndex = str.indexOf("=", stringPosition);
            iEndIndex = str.indexOf("\r\n", iStartIndex);
            str6 = str.substring(iStartIndex + 1, iEndIndex);
            // the detail is a comma separated list of "key:value" entries
            int tileDetailIndex = 0;
            int tileDetailEnd = 0;
            // Each pass cuts the next comma-separated entry. The last entry ends at the end of the
            // string. When entries run out early, substring starts past the end and throws.
            for(int i = 0; i < tileCount; i++) {
                tileDetailEnd = str6.indexOf(",", tileDetailIndex);
                if(tileDetailEnd == -1) tileDetailEnd = str6.length();
                String tileDetailStr = str6.substring(tileDetailIndex, tileDetailEnd);
                tileDetailIndex = tileDetailEnd + 1;
                // commaIndex is the ':' position. Incrementing it means the value starts after the
                // colon, so "a:12" gives 12. With no colon, -1 becomes 0 and the whole entry is
                // parsed as the number.
                int commaIndex = tileDetailStr.indexOf(":", 0);
                commaIndex++;
                int value = Integer.parseInt(tileDetailStr.substring(commaIndex, tileDetailStr.length()));
                TileMap.tileIndices[index][i] = value;
            }
        }
    }

    static void loadHintTexts(GameCanvas gameCanvas) {
        int iStartIndex = 0;
        int iEndIndex = 0;
        String str = gameCanvas.readText("/option/hinttxt.txt");
        String hintTxt = "";
        String str4 = "@count=";
        iStartIndex = str.indexOf("=", str.indexOf(str4, 0));
        iEndIndex = str.indexOf("\r\n", iStartIndex);
        str4 = "";
        String str5 = str.substring(++iStartIndex, iEndIndex);
        GameScreen.hintTexts = new String[Integer.parseInt(str5)];
        for(int i = 0; i < GameScreen.hintTexts.length; i++) {
            hintTxt = "";
            str4 = "@hinttxt=";
            // Each search starts after the previous hint's line break, so the hints keep their
            // file order.
            iStartIndex = str.indexOf("=", str.indexOf(str4, iEndIndex));
            iEndIndex = str.indexOf("\r\n", iStartIndex);
            str5 = str.substring(iStartIndex + 1, iEndIndex);
            hintTxt = str5;
            GameScreen.hintTexts[i] = hintTxt;
        }
    }

    /**
     * Reads exiturl.txt from the resource root into three parallel MainMenu arrays, filling the
     * same index of each for one entry.
     */
    static void loadExitUrls(GameCanvas gameCanvas) {
        int iStartIndex = 0;
        int iEndIndex = 0;
        String str = gameCanvas.readText("/exiturl.txt");
        String img = "";
        String url = "";
        String intro = "";
        String str4 = "@count";
        iStartIndex = str.indexOf("@count", 0);
        iStartIndex = str.indexOf("=", iStartIndex);
        iEndIndex = str.indexOf("\r\n", iStartIndex);
        str4 = "";
        String str5 = str.substring(++iStartIndex, iEndIndex);
        // The count is parsed three times from the same text, so the three arrays always have
        // equal length.
        MainMenu.entryNames = new String[Integer.parseInt(str5)];
        MainMenu.entryUrls = new String[Integer.parseInt(str5)];
        MainMenu.entryTexts = new String[Integer.parseInt(str5)];
        for(int i = 0; i < MainMenu.entryNames.length; i++) {
            img = "";
            url = "";
            intro = "";
            str4 = "@img=";
            // "@img=", "@url=" and "@intro=" each sit on their own line and must follow one
            // another in that order for every entry.
            iStartIndex = str.indexOf("=", str.indexOf(str4, iEndIndex));
            iEndIndex = str.indexOf("\r\n", iStartIndex);
            str5 = str.substring(iStartIndex + 1, iEndIndex);
            img = str5;
            str4 = "@url=";
            iStartIndex = str.indexOf("=", str.indexOf(str4, iEndIndex));
            iEndIndex = str.indexOf("\r\n", iStartIndex);
            str5 = str.substring(iStartIndex + 1, iEndIndex);
            url = str5;
            str4 = "@intro=";
            iStartIndex = str.indexOf("=", str.indexOf(str4, iEndIndex));
            iEndIndex = str.indexOf("\r\n", iStartIndex);
            str5 = str.substring(iStartIndex + 1, iEndIndex);
            intro = str5;
            // entryNames receives the "@img=" text, entryUrls the "@url=" text and entryTexts the
            // "@intro=" text.
            MainMenu.entryNames[i] = img;
            MainMenu.entryUrls[i] = url;
            MainMenu.entryTexts[i] = intro;
        }
    }
    
    static void loadMagics(GameCanvas gameCanvas) {
        int iStartIndex = 0;
        int iEndIndex = 0;
        String str = gameCanvas.readText("/option/magic.txt");
        int id = 0;
        String name = "";
        String script = "";
        String intro = "";
        String str6 = "@count=";
        iStartIndex = str.indexOf("=", str.indexOf(str6, 0));
        iEndIndex = str.indexOf("\r\n", iStartIndex);
        String str9 = str.substring(++iStartIndex, iEndIndex);
        SkillInfo.records = new SkillRecord[Integer.parseInt(str9)];
        for(int i = 0; i < SkillInfo.records.length; i++) {
            // These locals are declared inside the loop, so each record starts from 0, with splash
            // at 10. A value field without a second '&' therefore keeps splash at 10 rather than
            // taking the previous record's value.
            int useType = 0;
            int mapp = 0;
            int attack = 0;
            int value = 0;
            int addatt2 = 0;
            int splash = 10;
            int cost = 0;
            str6 = "|@id=";
            // "|@id=" is searched from this record's "@magic" tag, and the tag is searched from
            // the end of the previous record.
            iStartIndex = str.indexOf("=", str.indexOf(str6, str.indexOf("@magic", iEndIndex)));
            iEndIndex = str.indexOf("|", iStartIndex);
            str9 = str.substring(iStartIndex + 1, iEndIndex);
            id = Integer.parseInt(str9);
            str6 = "|@atID=";
            iStartIndex = str.indexOf("=", str.indexOf(str6, iEndIndex));
            iEndIndex = str.indexOf("|", iStartIndex);
            str9 = str.substring(iStartIndex + 1, iEndIndex);
            // the atID is parsed but not stored
            Integer.parseInt(str9);
            str6 = "|@useType=";
            iStartIndex = str.indexOf("=", str.indexOf(str6, iEndIndex));
            iEndIndex = str.indexOf("|", iStartIndex);
            str9 = str.substring(iStartIndex + 1, iEndIndex);
            useType = Integer.parseInt(str9);
            str6 = "|@mApp=";
            iStartIndex = str.indexOf("=", str.indexOf(str6, iEndIndex));
            iEndIndex = str.indexOf("|", iStartIndex);
            str9 = str.substring(iStartIndex + 1, iEndIndex);
            mapp = Integer.parseInt(str9);
            str6 = "@attack";
            // "@attack" is matched without '=', and the following '=' opens the value.
            iStartIndex = str.indexOf("=", str.indexOf(str6, iEndIndex));
            iEndIndex = str.indexOf("|", iStartIndex);
            str9 = str.substring(iStartIndex + 1, iEndIndex);
            attack = Integer.parseInt(str9);
            // value is "value[&addatt2[&splash]]"
            str6 = "|@value=";
            iStartIndex = str.indexOf("=", str.indexOf(str6, iEndIndex));
            iEndIndex = str.indexOf("|", iStartIndex);
            str9 = str.substring(iStartIndex + 1, iEndIndex);
            int splashStart = 0;
            // Examples: "30" gives value 30, addatt2 0 and splash 10. "30&5" gives value 30 and
            // addatt2 5, with splash 10. "30&5&20" gives 30, 5 and 20.
            int addatt2End = str9.indexOf("&");
            if(addatt2End != -1) {
                value = Integer.parseInt(str9.substring(0, addatt2End));
                splashStart = str9.indexOf("&", addatt2End + 1);
                if(splashStart == -1) {
                    addatt2 = Integer.parseInt(str9.substring(addatt2End + 1, str9.length()));
                } else {
                    addatt2 = Integer.parseInt(str9.substring(addatt2End + 1, splashStart));
                    splash = Integer.parseInt(str9.substring(splashStart + 1, str9.length()));
                }
            } else {
                value = Integer.parseInt(str9);
            }
            str6 = "|@name=";
            iStartIndex = str.indexOf("=", str.indexOf(str6, iEndIndex));
            iEndIndex = str.indexOf("|", iStartIndex);
            str9 = str.substring(iStartIndex + 1, iEndIndex);
            name = str9;
            str6 = "|@script=";
            iStartIndex = str.indexOf("=", str.indexOf(str6, iEndIndex));
            iEndIndex = str.indexOf("|", iStartIndex);
            str9 = str.substring(iStartIndex + 1, iEndIndex);
            script = str9;
            str6 = "|@magicCost";
            iStartIndex = str.indexOf("=", str.indexOf(str6, iEndIndex));
            iEndIndex = str.indexOf("|", iStartIndex);
            str9 = str.substring(iStartIndex + 1, iEndIndex);
            cost = Integer.parseInt(str9);
            str6 = "|@intro=";
            iStartIndex = str.indexOf("=", str.indexOf(str6, iEndIndex));
            // "|@intro=" is the last field, so it runs to the line break that also positions
            // iEndIndex for the next record.
            iEndIndex = str.indexOf("\r\n", iStartIndex);
            str9 = str.substring(iStartIndex + 1, iEndIndex);
            intro = str9;
            SkillRecord magic = new SkillRecord();
            // Fields map as follows: attack to effectType, value to baseValue, addatt2 to percent,
            // splash to chance, mApp to duration, useType to targetMode and magicCost to mpCost.
            magic.effectType = attack;
            magic.recordId = id;
            magic.baseValue = value;
            magic.percent = addatt2;
            magic.description = intro;
            magic.chance = splash;
            magic.name = name;
            magic.script = script;
            magic.duration = mapp;
            magic.targetMode = useType;
            magic.mpCost = cost;
            SkillInfo.records[i] = magic;
        }
    }
}
