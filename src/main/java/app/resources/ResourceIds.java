/*
 * Holds only public constants and no behaviour: int index values, then int arrays of ids, all set
 * once when the class is initialised. The arrays are the lists to be read, and the index constants
 * are zero-based positions into them, so an index means nothing until it is paired with a
 * particular list. Nothing here ties any given index constant to any given list; that pairing
 * lives in the code that uses them. Because positions are what link the two, the element order
 * inside each array is part of its contract. Reordering, inserting or removing an id shifts every
 * later slot and silently changes what an existing index reaches. The class is abstract with only
 * static members, so callers use it as ResourceIds.NAME and never need an instance.
 */
package app.resources;

/**
 * Attribute id arrays used when reading styled attributes, together with the indices into them.
 */
public abstract class ResourceIds {
    /**
     * Index constants begin here. Each is a zero-based slot number, so 9 picks the tenth element
     * of a list. For a list of length n the usable range is 0 to n - 1, and a larger value throws
     * ArrayIndexOutOfBoundsException where the array is accessed, not here. These are static final
     * int compile-time constants, so Java inlines their values into every class that refers to
     * them. After changing a value, the callers must be recompiled or they keep the old number.
     */
    public static final int ID_INDEX_001 = 9;
    /**
     * Neighbouring names do not address neighbouring slots, because the sequence interleaves
     * several rising runs. ID_INDEX_002, 006, 011 and 015 give 3, 4, 5 and 6. ID_INDEX_003, 008,
     * 012 and 016 give 10, 11, 12 and 13. ID_INDEX_004, 009, 013 and 017 give 19, 20, 21 and 22.
     * Read each constant's own value rather than inferring it from the number in its name.
     */
    public static final int ID_INDEX_002 = 3;
    public static final int ID_INDEX_003 = 10;
    public static final int ID_INDEX_004 = 19;
    /**
     * Shares the value 10 with ID_INDEX_003. Equal values are expected, since each constant counts
     * positions within its own list and different lists can each have a slot 10. Two equal index
     * constants therefore say nothing about whether they reach the same id.
     */
    public static final int ID_INDEX_005 = 10;
    public static final int ID_INDEX_006 = 4;
    /**
     * Zero is the first slot and is in range for every non-empty array below; the same value
     * recurs in ID_INDEX_018, 035 and 044. It is still out of range for ID_LIST_004, which has no
     * elements at all.
     */
    public static final int ID_INDEX_007 = 0;
    public static final int ID_INDEX_008 = 11;
    public static final int ID_INDEX_009 = 20;
    public static final int ID_INDEX_010 = 11;
    public static final int ID_INDEX_011 = 5;
    public static final int ID_INDEX_012 = 12;
    public static final int ID_INDEX_013 = 21;
    public static final int ID_INDEX_014 = 12;
    public static final int ID_INDEX_015 = 6;
    public static final int ID_INDEX_016 = 13;
    public static final int ID_INDEX_017 = 22;
    public static final int ID_INDEX_018 = 0;
    public static final int ID_INDEX_019 = 13;
    public static final int ID_INDEX_020 = 7;
    public static final int ID_INDEX_021 = 14;
    public static final int ID_INDEX_022 = 23;
    public static final int ID_INDEX_023 = 1;
    public static final int ID_INDEX_024 = 14;
    public static final int ID_INDEX_025 = 8;
    public static final int ID_INDEX_026 = 15;
    public static final int ID_INDEX_027 = 24;
    public static final int ID_INDEX_028 = 2;
    public static final int ID_INDEX_029 = 15;
    public static final int ID_INDEX_030 = 9;
    public static final int ID_INDEX_031 = 16;
    public static final int ID_INDEX_032 = 25;
    public static final int ID_INDEX_033 = 3;
    public static final int ID_INDEX_034 = 16;
    public static final int ID_INDEX_035 = 0;
    public static final int ID_INDEX_036 = 17;
    public static final int ID_INDEX_037 = 26;
    public static final int ID_INDEX_038 = 4;
    public static final int ID_INDEX_039 = 17;
    public static final int ID_INDEX_040 = 18;
    public static final int ID_INDEX_041 = 27;
    public static final int ID_INDEX_042 = 5;
    public static final int ID_INDEX_043 = 18;
    public static final int ID_INDEX_044 = 0;
    public static final int ID_INDEX_045 = 19;
    public static final int ID_INDEX_046 = 28;
    public static final int ID_INDEX_047 = 6;
    public static final int ID_INDEX_048 = 19;
    /**
     * Starts another short run: ID_INDEX_049, 058, 065 and 072 step through 0, 1, 2 and 3.
     * Continuing, ID_INDEX_080, 086, 092, 098, 104 and 110 give 4 to 9. A run like this walks
     * consecutive slots of a single list, but only the caller decides which list that is.
     */
    public static final int ID_INDEX_049 = 0;
    public static final int ID_INDEX_050 = 1;
    public static final int ID_INDEX_051 = 0;
    public static final int ID_INDEX_052 = 20;
    public static final int ID_INDEX_053 = 29;
    public static final int ID_INDEX_054 = 7;
    public static final int ID_INDEX_055 = 20;
    public static final int ID_INDEX_056 = 2;
    public static final int ID_INDEX_057 = 2;
    public static final int ID_INDEX_058 = 1;
    public static final int ID_INDEX_059 = 21;
    public static final int ID_INDEX_060 = 30;
    public static final int ID_INDEX_061 = 8;
    public static final int ID_INDEX_062 = 21;
    public static final int ID_INDEX_063 = 3;
    public static final int ID_INDEX_064 = 0;
    public static final int ID_INDEX_065 = 2;
    public static final int ID_INDEX_066 = 22;
    public static final int ID_INDEX_067 = 31;
    public static final int ID_INDEX_068 = 9;
    public static final int ID_INDEX_069 = 22;
    public static final int ID_INDEX_070 = 4;
    public static final int ID_INDEX_071 = 1;
    public static final int ID_INDEX_072 = 3;
    public static final int ID_INDEX_073 = 23;
    public static final int ID_INDEX_074 = 32;
    public static final int ID_INDEX_075 = 10;
    public static final int ID_INDEX_076 = 23;
    public static final int ID_INDEX_077 = 5;
    public static final int ID_INDEX_078 = 2;
    public static final int ID_INDEX_079 = 0;
    public static final int ID_INDEX_080 = 4;
    public static final int ID_INDEX_081 = 24;
    public static final int ID_INDEX_082 = 33;
    public static final int ID_INDEX_083 = 11;
    public static final int ID_INDEX_084 = 24;
    public static final int ID_INDEX_085 = 1;
    public static final int ID_INDEX_086 = 5;
    public static final int ID_INDEX_087 = 25;
    public static final int ID_INDEX_088 = 34;
    public static final int ID_INDEX_089 = 25;
    public static final int ID_INDEX_090 = 0;
    public static final int ID_INDEX_091 = 0;
    public static final int ID_INDEX_092 = 6;
    public static final int ID_INDEX_093 = 35;
    public static final int ID_INDEX_094 = 26;
    public static final int ID_INDEX_095 = 1;
    public static final int ID_INDEX_096 = 1;
    public static final int ID_INDEX_097 = 0;
    public static final int ID_INDEX_098 = 7;
    public static final int ID_INDEX_099 = 0;
    /**
     * Values from 36 upward fit only the longer arrays. ID_LIST_096 has 35 entries, slots 0 to 34,
     * so 36 used with it would fail at run time. ID_LIST_035 or ID_LIST_038, each with well over
     * 100 entries, would accept it.
     */
    public static final int ID_INDEX_100 = 36;
    public static final int ID_INDEX_101 = 27;
    public static final int ID_INDEX_102 = 2;
    public static final int ID_INDEX_103 = 1;
    public static final int ID_INDEX_104 = 8;
    public static final int ID_INDEX_105 = 1;
    public static final int ID_INDEX_106 = 37;
    public static final int ID_INDEX_107 = 28;
    public static final int ID_INDEX_108 = 0;
    public static final int ID_INDEX_109 = 3;
    public static final int ID_INDEX_110 = 9;
    public static final int ID_INDEX_111 = 2;
    public static final int ID_INDEX_112 = 38;
    public static final int ID_INDEX_113 = 0;
    public static final int ID_INDEX_114 = 29;
    public static final int ID_INDEX_115 = 1;
    public static final int ID_INDEX_116 = 4;
    public static final int ID_INDEX_117 = 0;
    public static final int ID_INDEX_118 = 3;
    public static final int ID_INDEX_119 = 39;
    public static final int ID_INDEX_120 = 1;
    public static final int ID_INDEX_121 = 30;
    public static final int ID_INDEX_122 = 2;
    public static final int ID_INDEX_123 = 5;
    public static final int ID_INDEX_124 = 1;
    public static final int ID_INDEX_125 = 4;
    public static final int ID_INDEX_126 = 40;
    public static final int ID_INDEX_127 = 2;
    public static final int ID_INDEX_128 = 31;
    public static final int ID_INDEX_129 = 3;
    public static final int ID_INDEX_130 = 6;
    public static final int ID_INDEX_131 = 2;
    public static final int ID_INDEX_132 = 5;
    public static final int ID_INDEX_133 = 41;
    public static final int ID_INDEX_134 = 3;
    public static final int ID_INDEX_135 = 32;
    public static final int ID_INDEX_136 = 4;
    public static final int ID_INDEX_137 = 7;
    public static final int ID_INDEX_138 = 6;
    public static final int ID_INDEX_139 = 42;
    public static final int ID_INDEX_140 = 4;
    public static final int ID_INDEX_141 = 33;
    public static final int ID_INDEX_142 = 5;
    public static final int ID_INDEX_143 = 8;
    public static final int ID_INDEX_144 = 0;
    public static final int ID_INDEX_145 = 0;
    public static final int ID_INDEX_146 = 7;
    public static final int ID_INDEX_147 = 43;
    public static final int ID_INDEX_148 = 5;
    public static final int ID_INDEX_149 = 34;
    public static final int ID_INDEX_150 = 6;
    public static final int ID_INDEX_151 = 9;
    public static final int ID_INDEX_152 = 1;
    public static final int ID_INDEX_153 = 1;
    public static final int ID_INDEX_154 = 8;
    public static final int ID_INDEX_155 = 44;
    public static final int ID_INDEX_156 = 6;
    public static final int ID_INDEX_157 = 35;
    public static final int ID_INDEX_158 = 7;
    public static final int ID_INDEX_159 = 10;
    public static final int ID_INDEX_160 = 2;
    public static final int ID_INDEX_161 = 2;
    public static final int ID_INDEX_162 = 9;
    public static final int ID_INDEX_163 = 45;
    public static final int ID_INDEX_164 = 7;
    public static final int ID_INDEX_165 = 36;
    public static final int ID_INDEX_166 = 8;
    public static final int ID_INDEX_167 = 11;
    public static final int ID_INDEX_168 = 3;
    public static final int ID_INDEX_169 = 10;
    public static final int ID_INDEX_170 = 46;
    public static final int ID_INDEX_171 = 8;
    public static final int ID_INDEX_172 = 37;
    public static final int ID_INDEX_173 = 9;
    public static final int ID_INDEX_174 = 12;
    public static final int ID_INDEX_175 = 4;
    public static final int ID_INDEX_176 = 12;
    public static final int ID_INDEX_177 = 47;
    public static final int ID_INDEX_178 = 9;
    public static final int ID_INDEX_179 = 39;
    public static final int ID_INDEX_180 = 10;
    public static final int ID_INDEX_181 = 13;
    public static final int ID_INDEX_182 = 0;
    public static final int ID_INDEX_183 = 5;
    public static final int ID_INDEX_184 = 14;
    public static final int ID_INDEX_185 = 48;
    public static final int ID_INDEX_186 = 10;
    public static final int ID_INDEX_187 = 40;
    public static final int ID_INDEX_188 = 11;
    public static final int ID_INDEX_189 = 14;
    public static final int ID_INDEX_190 = 1;
    public static final int ID_INDEX_191 = 6;
    public static final int ID_INDEX_192 = 49;
    public static final int ID_INDEX_193 = 11;
    public static final int ID_INDEX_194 = 41;
    public static final int ID_INDEX_195 = 12;
    public static final int ID_INDEX_196 = 15;
    public static final int ID_INDEX_197 = 2;
    public static final int ID_INDEX_198 = 7;
    public static final int ID_INDEX_199 = 0;
    public static final int ID_INDEX_200 = 50;
    public static final int ID_INDEX_201 = 12;
    public static final int ID_INDEX_202 = 15;
    public static final int ID_INDEX_203 = 16;
    public static final int ID_INDEX_204 = 3;
    public static final int ID_INDEX_205 = 51;
    public static final int ID_INDEX_206 = 13;
    public static final int ID_INDEX_207 = 0;
    public static final int ID_INDEX_208 = 16;
    public static final int ID_INDEX_209 = 19;
    public static final int ID_INDEX_210 = 4;
    public static final int ID_INDEX_211 = 0;
    public static final int ID_INDEX_212 = 52;
    public static final int ID_INDEX_213 = 14;
    public static final int ID_INDEX_214 = 1;
    public static final int ID_INDEX_215 = 20;
    public static final int ID_INDEX_216 = 1;
    public static final int ID_INDEX_217 = 53;
    public static final int ID_INDEX_218 = 15;
    public static final int ID_INDEX_219 = 2;
    public static final int ID_INDEX_220 = 0;
    public static final int ID_INDEX_221 = 2;
    public static final int ID_INDEX_222 = 54;
    public static final int ID_INDEX_223 = 16;
    public static final int ID_INDEX_224 = 3;
    public static final int ID_INDEX_225 = 0;
    public static final int ID_INDEX_226 = 3;
    public static final int ID_INDEX_227 = 55;
    public static final int ID_INDEX_228 = 0;
    public static final int ID_INDEX_229 = 17;
    public static final int ID_INDEX_230 = 4;
    public static final int ID_INDEX_231 = 0;
    public static final int ID_INDEX_232 = 1;
    public static final int ID_INDEX_233 = 4;
    public static final int ID_INDEX_234 = 56;
    public static final int ID_INDEX_235 = 1;
    public static final int ID_INDEX_236 = 18;
    public static final int ID_INDEX_237 = 5;
    public static final int ID_INDEX_238 = 1;
    public static final int ID_INDEX_239 = 2;
    public static final int ID_INDEX_240 = 5;
    public static final int ID_INDEX_241 = 59;
    public static final int ID_INDEX_242 = 2;
    public static final int ID_INDEX_243 = 19;
    public static final int ID_INDEX_244 = 6;
    public static final int ID_INDEX_245 = 0;
    public static final int ID_INDEX_246 = 6;
    public static final int ID_INDEX_247 = 60;
    public static final int ID_INDEX_248 = 3;
    public static final int ID_INDEX_249 = 20;
    public static final int ID_INDEX_250 = 1;
    public static final int ID_INDEX_251 = 7;
    public static final int ID_INDEX_252 = 61;
    public static final int ID_INDEX_253 = 4;
    public static final int ID_INDEX_254 = 2;
    public static final int ID_INDEX_255 = 8;
    public static final int ID_INDEX_256 = 62;
    public static final int ID_INDEX_257 = 5;
    public static final int ID_INDEX_258 = 0;
    public static final int ID_INDEX_259 = 0;
    public static final int ID_INDEX_260 = 3;
    public static final int ID_INDEX_261 = 0;
    public static final int ID_INDEX_262 = 9;
    public static final int ID_INDEX_263 = 63;
    public static final int ID_INDEX_264 = 6;
    public static final int ID_INDEX_265 = 1;
    public static final int ID_INDEX_266 = 1;
    public static final int ID_INDEX_267 = 4;
    public static final int ID_INDEX_268 = 1;
    public static final int ID_INDEX_269 = 10;
    public static final int ID_INDEX_270 = 64;
    public static final int ID_INDEX_271 = 7;
    public static final int ID_INDEX_272 = 0;
    public static final int ID_INDEX_273 = 2;
    public static final int ID_INDEX_274 = 6;
    public static final int ID_INDEX_275 = 2;
    public static final int ID_INDEX_276 = 11;
    public static final int ID_INDEX_277 = 65;
    public static final int ID_INDEX_278 = 1;
    public static final int ID_INDEX_279 = 0;
    public static final int ID_INDEX_280 = 7;
    public static final int ID_INDEX_281 = 3;
    public static final int ID_INDEX_282 = 12;
    /**
     * At 66 this is the largest index in the class, so the list it is used with needs at least 67
     * entries. ID_LIST_063 and ID_LIST_125 each have exactly 67, which makes 66 their last slot.
     * One more index would need an array grown to 68 entries.
     */
    public static final int ID_INDEX_283 = 66;
    public static final int ID_INDEX_284 = 3;
    public static final int ID_INDEX_285 = 1;
    public static final int ID_INDEX_286 = 8;
    public static final int ID_INDEX_287 = 4;
    public static final int ID_INDEX_288 = 13;
    public static final int ID_INDEX_289 = 0;
    public static final int ID_INDEX_290 = 4;
    public static final int ID_INDEX_291 = 2;
    public static final int ID_INDEX_292 = 9;
    public static final int ID_INDEX_293 = 5;
    public static final int ID_INDEX_294 = 14;
    public static final int ID_INDEX_295 = 0;
    public static final int ID_INDEX_296 = 1;
    public static final int ID_INDEX_297 = 5;
    public static final int ID_INDEX_298 = 6;
    public static final int ID_INDEX_299 = 15;
    public static final int ID_INDEX_300 = 1;
    public static final int ID_INDEX_301 = 2;
    public static final int ID_INDEX_302 = 6;
    public static final int ID_INDEX_303 = 0;
    public static final int ID_INDEX_304 = 7;
    public static final int ID_INDEX_305 = 16;
    public static final int ID_INDEX_306 = 2;
    public static final int ID_INDEX_307 = 7;
    public static final int ID_INDEX_308 = 1;
    public static final int ID_INDEX_309 = 8;
    public static final int ID_INDEX_310 = 17;
    public static final int ID_INDEX_311 = 8;
    public static final int ID_INDEX_312 = 2;
    public static final int ID_INDEX_313 = 9;
    /**
     * Last index constant. Everything after it is an array, and none of the arrays refers back to
     * these names. Adding a constant here therefore changes nothing unless calling code starts
     * using it with a matching list.
     */
    public static final int ID_INDEX_314 = 18;
    /**
     * Arrays begin here. Each is built once, when the class initialises, and every reader shares
     * the same instance. final fixes only the field, not the elements, so any write through a
     * reference would change what every later reader sees. This list has 29 entries, slots 0 to
     * 28, and 2130968931 sits at slot 12. ID_LIST_043 holds that same id at slot 0, which is why
     * an index is meaningful only alongside the list it was counted for.
     */
    public static final int[] ID_LIST_001 = new int[]{2130968643, 2130968650, 2130968651, 2130968830, 2130968831, 2130968832, 2130968833, 2130968834, 2130968835, 2130968873, 2130968897, 2130968898, 2130968931, 2130969042, 2130969049, 2130969055, 2130969056, 2130969060, 2130969072, 2130969095, 2130969211, 2130969305, 2130969356, 2130969376, 2130969377, 2130969493, 2130969497, 2130969616, 2130969629};
    /**
     * One element, so only index 0 is valid. The same value also opens ID_LIST_040, ID_LIST_065
     * and ID_LIST_096 at slot 0, but those are separate arrays; editing one of them leaves this
     * one unchanged.
     */
    public static final int[] ID_LIST_002 = new int[]{16842931};
    public static final int[] ID_LIST_003 = new int[]{16843071};
    /**
     * A zero-length array. A loop over it runs zero times, and no index, not even 0, can be read
     * from it without an ArrayIndexOutOfBoundsException. Keep it as an empty array rather than
     * null, so code that takes its length or iterates over it needs no special case.
     */
    public static final int[] ID_LIST_004 = new int[0];
    /**
     * Slots 0 and 1 hold the same ids as slots 0 and 1 of ID_LIST_001, but slot 2 differs
     * (2130968768 here, 2130968651 there). An index of 2 or more taken from one list therefore
     * reaches a different id in the other. Only the two shared leading positions agree.
     */
    public static final int[] ID_LIST_005 = new int[]{2130968643, 2130968650, 2130968768, 2130969042, 2130969497, 2130969629};
    public static final int[] ID_LIST_006 = new int[]{2130968957, 2130969078};
    public static final int[] ID_LIST_007 = new int[]{16842994, 2130968701, 2130968702, 2130969200, 2130969201, 2130969301, 2130969445, 2130969449};
    /**
     * Holds exactly the same six values, in the same order, as ID_LIST_116. Each field is its own
     * new int[] object, so == between them is false while Arrays.equals is true. An index works
     * the same on either today. Editing one list does not update the other, so any change meant to
     * cover both must be made twice.
     */
    public static final int[] ID_LIST_008 = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    /**
     * 16843161 is at slot 1 here, at slot 0 in ID_LIST_010, and is the only entry of ID_LIST_117.
     * The same id gets a different index in each of these three lists.
     */
    public static final int[] ID_LIST_009 = new int[]{16842960, 16843161};
    public static final int[] ID_LIST_010 = new int[]{16843161, 16843849, 16843850, 16843851};
    public static final int[] ID_LIST_011 = new int[]{16842964, 16843919, 16844096, 2130968931, 2130968958, 2130969190, 2130969191, 2130969483};
    public static final int[] ID_LIST_012 = new int[]{2130969477, 2130969478, 2130969480, 2130969481};
    public static final int[] ID_LIST_013 = new int[]{2130969187, 2130969188, 2130969189};
    public static final int[] ID_LIST_014 = new int[]{16843033, 2130969468, 2130969614, 2130969615};
    public static final int[] ID_LIST_015 = new int[]{16843074, 2130969610, 2130969611, 2130969612};
    public static final int[] ID_LIST_016 = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    public static final int[] ID_LIST_017 = new int[]{16842804, 2130968637, 2130968638, 2130968639, 2130968640, 2130968641, 2130968910, 2130968911, 2130968912, 2130968913, 2130968915, 2130968916, 2130968917, 2130968918, 2130968935, 2130968990, 2130969021, 2130969030, 2130969122, 2130969193, 2130969545, 2130969594};
    /**
     * After the two smaller leading values, the ids rise but are not contiguous. 2130968576 is at
     * slot 2, so 2130968588 lands at slot 14, yet the next id is 2130968590 at slot 15, because
     * 2130968589 is absent. A slot cannot be computed from an id's offset; it has to be counted in
     * the array. Adding or removing any entry moves every position after it.
     */
    public static final int[] ID_LIST_018 = new int[]{16842839, 16842926, 2130968576, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968590, 2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968613, 2130968616, 2130968617, 2130968618, 2130968619, 2130968636, 2130968676, 2130968694, 2130968695, 2130968696, 2130968697, 2130968698, 2130968703, 2130968704, 2130968722, 2130968732, 2130968781, 2130968782, 2130968783, 2130968785, 2130968786, 2130968787, 2130968788, 2130968807, 2130968809, 2130968819, 2130968845, 2130968888, 2130968893, 2130968894, 2130968900, 2130968905, 2130968922, 2130968923, 2130968927, 2130968928, 2130968930, 2130969055, 2130969070, 2130969196, 2130969197, 2130969198, 2130969199, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969210, 2130969332, 2130969333, 2130969334, 2130969355, 2130969357, 2130969398, 2130969400, 2130969401, 2130969402, 2130969418, 2130969423, 2130969425, 2130969426, 2130969460, 2130969461, 2130969509, 2130969568, 2130969570, 2130969571, 2130969572, 2130969574, 2130969575, 2130969576, 2130969577, 2130969583, 2130969584, 2130969631, 2130969632, 2130969634, 2130969635, 2130969667, 2130969677, 2130969678, 2130969679, 2130969680, 2130969681, 2130969682, 2130969683, 2130969684, 2130969685, 2130969686};
    public static final int[] ID_LIST_019 = new int[]{2130968644, 2130968654, 2130968655, 2130968657, 2130968658, 2130968659, 2130969057, 2130969058, 2130969259, 2130969312, 2130969665, 2130969666};
    public static final int[] ID_LIST_020 = new int[]{16843065, 2130969047, 2130969073, 2130969270, 2130969436, 2130969439, 2130969643, 2130969646, 2130969648};
    public static final int[] ID_LIST_021 = new int[]{2130968652, 2130968931, 2130968975, 2130968976, 2130968977, 2130968978, 2130968979, 2130969050, 2130969304, 2130969325, 2130969327, 2130969328};
    public static final int[] ID_LIST_022 = new int[]{16843072, 2130969089};
    /**
     * From slot 13 through slot 19 this list holds exactly the seven ids of ID_LIST_057, in the
     * same order. Slot k of ID_LIST_057 matches slot k + 13 here, so slot 0 there (2130969216) is
     * slot 13 here, and slot 6 there (2130969331) is slot 19 here.
     */
    public static final int[] ID_LIST_023 = new int[]{16843039, 16843040, 16843840, 2130968652, 2130968666, 2130968667, 2130968668, 2130968669, 2130968670, 2130968672, 2130968673, 2130968674, 2130969037, 2130969216, 2130969217, 2130969218, 2130969325, 2130969327, 2130969328, 2130969331, 2130969429, 2130969432};
    public static final int[] ID_LIST_024 = new int[]{2130968623};
    /**
     * Opens with 16843071, the sole entry of ID_LIST_003, followed by 16843072, the first entry of
     * ID_LIST_022. Those two ids therefore sit at slots 0 and 1 here, but each sits at slot 0 in
     * its own shorter list.
     */
    public static final int[] ID_LIST_025 = new int[]{16843071, 16843072, 2130968707, 2130968708, 2130968709, 2130968711, 2130968712, 2130968713, 2130968836, 2130968837, 2130968839, 2130968840, 2130968842};
    public static final int[] ID_LIST_026 = new int[]{16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968725, 2130968726, 2130968730, 2130968731, 2130968733, 2130968734, 2130968735, 2130968737, 2130968738, 2130968739, 2130968740, 2130968741, 2130968742, 2130968743, 2130968748, 2130968749, 2130968750, 2130968752, 2130968761, 2130968762, 2130968763, 2130968764, 2130968765, 2130968766, 2130968767, 2130968947, 2130969048, 2130969061, 2130969066, 2130969409, 2130969429, 2130969432, 2130969441, 2130969585, 2130969595};
    public static final int[] ID_LIST_027 = new int[]{2130968724, 2130968744, 2130968745, 2130968746, 2130969427, 2130969450, 2130969452};
    public static final int[] ID_LIST_028 = new int[]{2130969074, 2130969076, 2130969077};
    public static final int[] ID_LIST_029 = new int[]{2130968757, 2130968760};
    public static final int[] ID_LIST_030 = new int[]{2130968758, 2130969247, 2130969428};
    public static final int[] ID_LIST_031 = new int[]{2130968772, 2130968773, 2130968774, 2130968843, 2130968960, 2130968961, 2130968962, 2130968963, 2130968964, 2130968965, 2130968966, 2130968967, 2130968974, 2130969032, 2130969262, 2130969413, 2130969415, 2130969484, 2130969616, 2130969618, 2130969619, 2130969626, 2130969630};
    public static final int[] ID_LIST_032 = new int[]{2130969131, 2130969132};
    public static final int[] ID_LIST_033 = new int[]{16843173, 16843551, 16844359, 2130968624, 2130969118};
    public static final int[] ID_LIST_034 = new int[]{16843015, 2130968699, 2130968705, 2130968706};
    /**
     * Very long list. Its middle run of ids from 2130969133 onward is repeated in ID_LIST_036,
     * ID_LIST_038 and ID_LIST_063, but each array starts that run at a different slot. A shared id
     * does not keep its index from one of them to the next.
     */
    public static final int[] ID_LIST_035 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968628, 2130968661, 2130968662, 2130968663, 2130968717, 2130968826, 2130968909, 2130969001, 2130969002, 2130969003, 2130969004, 2130969005, 2130969006, 2130969007, 2130969008, 2130969009, 2130969010, 2130969011, 2130969012, 2130969013, 2130969015, 2130969016, 2130969017, 2130969018, 2130969019, 2130969133, 2130969134, 2130969135, 2130969136, 2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969142, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153, 2130969154, 2130969155, 2130969156, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161, 2130969162, 2130969163, 2130969164, 2130969165, 2130969166, 2130969167, 2130969168, 2130969169, 2130969170, 2130969171, 2130969172, 2130969173, 2130969174, 2130969176, 2130969177, 2130969178, 2130969179, 2130969180, 2130969181, 2130969182, 2130969183, 2130969295, 2130969296, 2130969340, 2130969348, 2130969652, 2130969654, 2130969668};
    public static final int[] ID_LIST_036 = new int[]{16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843840, 2130968661, 2130968662, 2130968663, 2130968717, 2130968823, 2130968826, 2130969001, 2130969002, 2130969003, 2130969004, 2130969005, 2130969006, 2130969007, 2130969008, 2130969009, 2130969010, 2130969011, 2130969012, 2130969013, 2130969015, 2130969016, 2130969017, 2130969018, 2130969019, 2130969125, 2130969133, 2130969134, 2130969135, 2130969136, 2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969142, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153, 2130969154, 2130969155, 2130969156, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161, 2130969162, 2130969163, 2130969164, 2130969165, 2130969166, 2130969167, 2130969168, 2130969169, 2130969170, 2130969171, 2130969172, 2130969173, 2130969174, 2130969176, 2130969177, 2130969178, 2130969179, 2130969180, 2130969181, 2130969182, 2130969183, 2130969186};
    public static final int[] ID_LIST_037 = new int[]{2130968828, 2130969353};
    /**
     * Almost the same as ID_LIST_035, with three differences. It adds 16843189 and 16843190 right
     * after 16843072, adds 2130968887 after 2130968826, and ends at 2130969654 without 2130969668.
     * Because of the two additions near the front, every id after 16843072 sits two slots later
     * here than in ID_LIST_035. Indices counted on one list must not be reused on the other.
     */
    public static final int[] ID_LIST_038 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968628, 2130968661, 2130968662, 2130968663, 2130968717, 2130968826, 2130968887, 2130968909, 2130969001, 2130969002, 2130969003, 2130969004, 2130969005, 2130969006, 2130969007, 2130969008, 2130969009, 2130969010, 2130969011, 2130969012, 2130969013, 2130969015, 2130969016, 2130969017, 2130969018, 2130969019, 2130969133, 2130969134, 2130969135, 2130969136, 2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969142, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153, 2130969154, 2130969155, 2130969156, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161, 2130969162, 2130969163, 2130969164, 2130969165, 2130969166, 2130969167, 2130969168, 2130969169, 2130969170, 2130969171, 2130969172, 2130969173, 2130969174, 2130969176, 2130969177, 2130969178, 2130969179, 2130969180, 2130969181, 2130969182, 2130969183, 2130969295, 2130969296, 2130969340, 2130969348, 2130969652, 2130969654};
    public static final int[] ID_LIST_039 = new int[]{2130969117, 2130969482};
    public static final int[] ID_LIST_040 = new int[]{16842931, 2130969128, 2130969129, 2130969130, 2130969175, 2130969184, 2130969185};
    public static final int[] ID_LIST_041 = new int[]{2130968635, 2130968867, 2130968868, 2130968869, 2130968870, 2130968871, 2130968872, 2130968874, 2130968875};
    public static final int[] ID_LIST_042 = new int[]{2130968633, 2130968634, 2130968660, 2130968780, 2130968914, 2130969036, 2130969459, 2130969598};
    /**
     * One entry only. The same id appears at other positions in many lists, such as slot 12 of
     * ID_LIST_001. Code reading this list uses index 0 for it.
     */
    public static final int[] ID_LIST_043 = new int[]{2130968931};
    public static final int[] ID_LIST_044 = new int[]{2130968771, 2130968931, 2130968968, 2130969048, 2130969441, 2130969446};
    public static final int[] ID_LIST_045 = new int[]{2130968664, 2130968665};
    public static final int[] ID_LIST_046 = new int[]{16842766, 2130968652, 2130968653, 2130968675, 2130968931, 2130968947, 2130968980, 2130968981, 2130969048, 2130969059, 2130969261, 2130969374, 2130969409, 2130969429, 2130969432, 2130969441, 2130969661};
    /**
     * Equals the first element of ID_LIST_045, so index 0 reaches the same id in both lists. Index
     * 1 exists only in ID_LIST_045.
     */
    public static final int[] ID_LIST_047 = new int[]{2130968664};
    public static final int[] ID_LIST_048 = new int[]{2130969106, 2130969194};
    public static final int[] ID_LIST_049 = new int[]{2130969022, 2130969023, 2130969024, 2130969025, 2130969026, 2130969027, 2130969028};
    public static final int[] ID_LIST_050 = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969020, 2130969029, 2130969030, 2130969031, 2130969659};
    public static final int[] ID_LIST_051 = new int[]{16843017, 16843264, 2130969033};
    public static final int[] ID_LIST_052 = new int[]{16842755, 16842960, 16842961};
    /**
     * ID_LIST_052 without its middle entry. 16842961 is at slot 2 in ID_LIST_052 but at slot 1
     * here, so an index of 2 is out of range for this two-element array.
     */
    public static final int[] ID_LIST_053 = new int[]{16842755, 16842961};
    public static final int[] ID_LIST_054 = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] ID_LIST_055 = new int[]{16843173, 16844052};
    public static final int[] ID_LIST_056 = new int[]{2130968626, 2130968693, 2130968844, 2130968864, 2130969323, 2130969410, 2130969411, 2130969412, 2130969670};
    /**
     * Its seven ids reappear at slots 13 to 19 of ID_LIST_023. Reading slot 3 here gives
     * 2130969325, which is slot 16 there. The two arrays are separate and must be kept in step by
     * hand if both are meant to change.
     */
    public static final int[] ID_LIST_057 = new int[]{2130969216, 2130969217, 2130969218, 2130969325, 2130969327, 2130969328, 2130969331};
    public static final int[] ID_LIST_058 = new int[]{16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968866, 2130969035, 2130969295, 2130969297, 2130969652, 2130969654};
    /**
     * Shares its first sixteen entries with ID_LIST_061, but its tail is 2130969672 to 2130969675
     * where ID_LIST_061 has 2130969671 to 2130969674. As a result, slot 16 is 2130969672 here but
     * 2130969671 there, and the same shift holds for slots 17 to 19.
     */
    public static final int[] ID_LIST_059 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968866, 2130969035, 2130969295, 2130969297, 2130969652, 2130969654, 2130969672, 2130969673, 2130969674, 2130969675};
    public static final int[] ID_LIST_060 = new int[]{2130968866, 2130968909, 2130969035, 2130969115, 2130969297, 2130969340, 2130969342, 2130969343, 2130969344, 2130969345, 2130969453, 2130969652};
    public static final int[] ID_LIST_061 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968866, 2130969035, 2130969295, 2130969297, 2130969652, 2130969654, 2130969671, 2130969672, 2130969673, 2130969674};
    public static final int[] ID_LIST_062 = new int[]{2130969035, 2130969297, 2130969298, 2130969299, 2130969314, 2130969316, 2130969317, 2130969656, 2130969657, 2130969658};
    /**
     * 67 entries, slots 0 to 66, so it is one of the lists long enough for the largest index
     * constant, 66. That last slot holds 2130969273.
     */
    public static final int[] ID_LIST_063 = new int[]{16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968661, 2130968662, 2130968663, 2130968717, 2130968826, 2130969133, 2130969134, 2130969135, 2130969136, 2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969142, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153, 2130969154, 2130969155, 2130969156, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161, 2130969162, 2130969163, 2130969165, 2130969166, 2130969167, 2130969168, 2130969169, 2130969170, 2130969171, 2130969172, 2130969173, 2130969174, 2130969176, 2130969177, 2130969178, 2130969179, 2130969180, 2130969181, 2130969182, 2130969183, 2130969260, 2130969264, 2130969269, 2130969273};
    public static final int[] ID_LIST_064 = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130968898, 2130968903, 2130969265, 2130969440};
    public static final int[] ID_LIST_065 = new int[]{16842931, 16842996, 16842997, 16843137};
    public static final int[] ID_LIST_066 = new int[]{2130969071, 2130969075};
    public static final int[] ID_LIST_067 = new int[]{16843436, 16843437};
    public static final int[] ID_LIST_068 = new int[]{2130968645, 2130968646, 2130968647, 2130968648};
    public static final int[] ID_LIST_069 = new int[]{2130969219, 2130969220, 2130969221, 2130969222, 2130969223, 2130969224};
    public static final int[] ID_LIST_070 = new int[]{16843296, 2130969447, 2130969448};
    public static final int[] ID_LIST_071 = new int[]{16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968652, 2130968653, 2130968852, 2130968931, 2130969060, 2130969062, 2130969063, 2130969064, 2130969067, 2130969068, 2130969409, 2130969429, 2130969432, 2130969485, 2130969486};
    public static final int[] ID_LIST_072 = new int[]{2130968723, 2130969427, 2130969452};
    public static final int[] ID_LIST_073 = new int[]{16843277, 2130968876, 2130968877, 2130968878, 2130968879, 2130969311, 2130969399, 2130969691, 2130969692, 2130969693};
    public static final int[] ID_LIST_074 = new int[]{16843191, 16843192, 16843193, 16843194, 2130969087, 2130969099, 2130969100, 2130969107, 2130969108, 2130969112};
    public static final int[] ID_LIST_075 = new int[]{16843237, 2130968710, 2130968725, 2130968727, 2130968728, 2130968729, 2130968730, 2130969409, 2130969429, 2130969432, 2130969479, 2130969485, 2130969486};
    public static final int[] ID_LIST_076 = new int[]{2130968705, 2130968715, 2130969662};
    public static final int[] ID_LIST_077 = new int[]{2130968899, 2130968901, 2130968902, 2130968904, 2130969123};
    /**
     * ID_LIST_076 without its middle entry. 2130969662 is at slot 2 there, slot 1 here, and slot 0
     * of ID_LIST_120.
     */
    public static final int[] ID_LIST_078 = new int[]{2130968705, 2130969662};
    /**
     * This adjacent pair also appears, in the same order, inside ID_LIST_023 (slots 20 and 21),
     * ID_LIST_096 (slots 29 and 30) and several other lists. Only here do they occupy slots 0 and
     * 1.
     */
    public static final int[] ID_LIST_079 = new int[]{2130969429, 2130969432};
    public static final int[] ID_LIST_080 = new int[]{16843958, 16844159, 2130969193};
    public static final int[] ID_LIST_081 = new int[]{16842804, 16844159, 2130969193};
    public static final int[] ID_LIST_082 = new int[]{2130968759, 2130969116};
    public static final int[] ID_LIST_083 = new int[]{2130969212, 2130969214, 2130969304, 2130969494, 2130969617};
    public static final int[] ID_LIST_084 = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    public static final int[] ID_LIST_085 = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968589, 2130968609, 2130968611, 2130968625, 2130968829, 2130969067, 2130969068, 2130969313, 2130969437, 2130969637};
    public static final int[] ID_LIST_086 = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969373, 2130969487};
    public static final int[] ID_LIST_087 = new int[]{2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279};
    public static final int[] ID_LIST_088 = new int[]{2130968628, 2130968909, 2130969294, 2130969296, 2130969340, 2130969652};
    public static final int[] ID_LIST_089 = new int[]{2130969315, 2130969318};
    public static final int[] ID_LIST_090 = new int[]{2130968631, 2130968865, 2130969125, 2130969280, 2130969295, 2130969442};
    public static final int[] ID_LIST_091 = new int[]{2130968880, 2130969126};
    public static final int[] ID_LIST_092 = new int[]{2130969542, 2130969543, 2130969544};
    public static final int[] ID_LIST_093 = new int[]{16843093, 16843097, 16843173, 2130969215, 2130969429};
    public static final int[] ID_LIST_094 = new int[]{2130968652, 2130968931, 2130969085, 2130969086, 2130969091, 2130969092, 2130969096, 2130969097, 2130969098, 2130969110, 2130969111, 2130969112, 2130969121, 2130969266};
    public static final int[] ID_LIST_095 = new int[]{2130969041, 2130969094, 2130969267, 2130969325, 2130969331};
    public static final int[] ID_LIST_096 = new int[]{16842931, 16842964, 16842973, 16843039, 2130968678, 2130968901, 2130968902, 2130968920, 2130968931, 2130969041, 2130969086, 2130969088, 2130969090, 2130969091, 2130969092, 2130969093, 2130969098, 2130969099, 2130969100, 2130969101, 2130969102, 2130969103, 2130969104, 2130969105, 2130969109, 2130969112, 2130969113, 2130969266, 2130969429, 2130969432, 2130969488, 2130969489, 2130969490, 2130969491, 2130969638};
    public static final int[] ID_LIST_097 = new int[]{2130968756, 2130969541};
    public static final int[] ID_LIST_098 = new int[]{2130968906, 2130968907, 2130968908, 2130969192, 2130969256, 2130969263, 2130969300, 2130969309, 2130969319, 2130969639, 2130969640, 2130969641};
    public static final int[] ID_LIST_099 = new int[]{16843126, 16843465, 2130969322};
    public static final int[] ID_LIST_100 = new int[]{2130969476};
    public static final int[] ID_LIST_101 = new int[]{16842972, 16843551, 2130969164, 2130969295, 2130969668};
    public static final int[] ID_LIST_102 = new int[]{2130969247};
    public static final int[] ID_LIST_103 = new int[]{2130969271, 2130969664};
    public static final int[] ID_LIST_104 = new int[]{2130969324, 2130969330};
    public static final int[] ID_LIST_105 = new int[]{16842948, 16842987, 16842993, 2130968982, 2130968983, 2130968984, 2130968985, 2130968986, 2130969127, 2130969408, 2130969458, 2130969469};
    public static final int[] ID_LIST_106 = new int[]{2130969080};
    public static final int[] ID_LIST_107 = new int[]{2130968671};
    public static final int[] ID_LIST_108 = new int[]{16842970, 16843039, 16843296, 16843364, 2130968761, 2130968822, 2130968881, 2130969038, 2130969069, 2130969124, 2130969395, 2130969396, 2130969416, 2130969417, 2130969492, 2130969501, 2130969669};
    public static final int[] ID_LIST_109 = new int[]{2130968847, 2130968848, 2130968849, 2130968850, 2130968851, 2130968853, 2130968854, 2130968855, 2130968856, 2130968857};
    public static final int[] ID_LIST_110 = new int[]{2130968836, 2130968837, 2130968838, 2130968839, 2130968840, 2130968841, 2130968842, 2130969429, 2130969432, 2130969485, 2130969486};
    public static final int[] ID_LIST_111 = new int[]{16842766, 16842788, 16843078, 16843486, 16843487, 2130969039, 2130969040, 2130969119, 2130969120, 2130969599, 2130969600, 2130969601, 2130969602, 2130969603, 2130969607, 2130969608, 2130969609, 2130969613, 2130969643, 2130969644, 2130969645, 2130969647};
    public static final int[] ID_LIST_112 = new int[]{2130969455, 2130969456, 2130969457};
    public static final int[] ID_LIST_113 = new int[]{16843039, 2130968610, 2130968629, 2130968649, 2130968652, 2130968653, 2130968931, 2130969257};
    public static final int[] ID_LIST_114 = new int[]{16842930, 16843126, 16843131, 16843362, 2130969356};
    public static final int[] ID_LIST_115 = new int[]{16842960, 2130968827};
    /**
     * Same contents as ID_LIST_008. See that field for why the two arrays are not one shared
     * object.
     */
    public static final int[] ID_LIST_116 = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    /**
     * One entry, the same id that is slot 1 of ID_LIST_009 and slot 0 of ID_LIST_010.
     */
    public static final int[] ID_LIST_117 = new int[]{16843161};
    public static final int[] ID_LIST_118 = new int[]{2130968882};
    public static final int[] ID_LIST_119 = new int[]{16843044, 16843045, 16843074, 2130969444, 2130969467, 2130969505, 2130969506, 2130969510, 2130969604, 2130969605, 2130969606, 2130969642, 2130969649, 2130969650};
    /**
     * One entry, the last id of both ID_LIST_076 and ID_LIST_078; here it is reached with index 0.
     */
    public static final int[] ID_LIST_120 = new int[]{2130969662};
    public static final int[] ID_LIST_121 = new int[]{16842754, 16842994, 16843087};
    public static final int[] ID_LIST_122 = new int[]{2130969513, 2130969514, 2130969515, 2130969516, 2130969517, 2130969518, 2130969519, 2130969520, 2130969521, 2130969522, 2130969523, 2130969524, 2130969525, 2130969526, 2130969527, 2130969528, 2130969529, 2130969530, 2130969531, 2130969532, 2130969533, 2130969534, 2130969536, 2130969538, 2130969539, 2130969540};
    public static final int[] ID_LIST_123 = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969021, 2130969030, 2130969545, 2130969594};
    public static final int[] ID_LIST_124 = new int[]{2130969589};
    /**
     * Also 67 entries, the same length as ID_LIST_063, so index 66 reaches its last id,
     * 2130969500. Its contents are otherwise unrelated to ID_LIST_063, so an index counted for one
     * does not carry over to the other.
     */
    public static final int[] ID_LIST_125 = new int[]{16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968682, 2130968683, 2130968684, 2130968685, 2130968686, 2130968687, 2130968688, 2130968689, 2130968690, 2130968691, 2130968692, 2130968858, 2130968859, 2130968860, 2130968861, 2130968862, 2130968863, 2130968939, 2130968940, 2130968941, 2130968942, 2130968943, 2130968944, 2130968950, 2130968951, 2130968952, 2130968953, 2130968954, 2130968955, 2130968956, 2130968959, 2130969043, 2130969044, 2130969045, 2130969046, 2130969051, 2130969052, 2130969053, 2130969054, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969350, 2130969351, 2130969352, 2130969370, 2130969371, 2130969372, 2130969429, 2130969432, 2130969471, 2130969472, 2130969473, 2130969474, 2130969475, 2130969498, 2130969499, 2130969500};
    public static final int[] ID_LIST_126 = new int[]{16842804, 2130968945, 2130968946};
    public static final int[] ID_LIST_127 = new int[]{16842927, 16843072, 2130968700, 2130968769, 2130968770, 2130968830, 2130968831, 2130968832, 2130968833, 2130968834, 2130968835, 2130969211, 2130969213, 2130969258, 2130969266, 2130969302, 2130969303, 2130969356, 2130969493, 2130969495, 2130969496, 2130969616, 2130969620, 2130969621, 2130969622, 2130969623, 2130969624, 2130969625, 2130969627, 2130969628};
    public static final int[] ID_LIST_128 = new int[]{16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968652};
    /**
     * Matches slots 1 to 11 of ID_LIST_058, so slot k here is slot k + 1 there. ID_LIST_058 has
     * 16843551 in front, and this list lacks it.
     */
    public static final int[] ID_LIST_129 = new int[]{16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840};
    public static final int[] ID_LIST_130 = new int[]{16842960, 2130968642, 2130968824, 2130968825, 2130968925, 2130969126, 2130969292, 2130969340, 2130969470, 2130969651, 2130969653};
    public static final int[] ID_LIST_131 = new int[]{2130968827, 2130969404, 2130969405, 2130969406, 2130969407};
    public static final int[] ID_LIST_132 = new int[]{16842752, 16842970, 2130969326, 2130969329, 2130969596};
    public static final int[] ID_LIST_133 = new int[]{16842964, 2130968652, 2130968653};
    public static final int[] ID_LIST_134 = new int[]{16842948};
    /**
     * Last array. 16842960 at slot 0 also opens ID_LIST_009, ID_LIST_115 and ID_LIST_130, while it
     * sits at slot 2 of ID_LIST_084. This is one more case where the same id needs a different
     * index per list. The other two entries here are reached with indices 1 and 2.
     */
    public static final int[] ID_LIST_135 = new int[]{16842960, 16842994, 16842995};
}
