/*
 * Finds candidate finder patterns in a binary image by checking that a five-run pattern found
 * along a row also appears along other lines through the same point. handlePossibleCenter takes
 * run lengths already measured on a row and measures them again vertically, then horizontally
 * through the new center, then along the down-right diagonal. Only if all three pass does it store
 * the point in possibleCenters or merge it into a nearby stored candidate. hasConfirmedCenters
 * then reads that list to decide whether at least three candidates have been seen twice with
 * similar module sizes. image.get takes the column before the row.
 */
package finder;

import hd.ResultPointCallback;
import nd.BitMatrix;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 定位图案查找器——主要特征是使用交叉检查算法
 */
public final class FinderPatternFinder {
    public static final ScannerHelper helper = new ScannerHelper();
    public final BitMatrix image;
    /**
     * Candidates gathered across handlePossibleCenter calls; a merge replaces an entry in place,
     * and no entry is ever removed.
     */
    public final ArrayList possibleCenters;
    public boolean found;
    /**
     * Five-slot scratch buffer reused by every cross-check; each check clears it first, so its
     * contents mean something only inside one call.
     */
    public final int[] stateCount;
    /**
     * Optional listener told about each newly added candidate, but not about merges into existing
     * ones.
     */
    public final ResultPointCallback callback;

    public FinderPatternFinder(BitMatrix image, ResultPointCallback detectorCallback) {
        this.image = image;
        this.possibleCenters = new ArrayList<>();
        this.stateCount = new int[5];
        this.callback = detectorCallback;
    }

    /**
     * Returns true only when at least three candidates have count 2 or more and the summed
     * deviation of every candidate's module size from the average is within 5% of the confirmed
     * sizes' total. The average divides the confirmed total by the size of the whole list: three
     * confirmed candidates of size 4.0 and no others give total 12, average 4, deviation 0 and
     * limit 0.6, so the result is true.
     */
    public final boolean hasConfirmedCenters() {
        ArrayList centers = this.possibleCenters;
        int size = centers.size();
        float totalModuleSize = 0.0f;
        int confirmedCount = 0;
        for (Object next : centers) {
            FinderCandidate center = (FinderCandidate) next;
            if (center.count >= 2) {
                confirmedCount++;
                totalModuleSize += center.estimatedModuleSize;
            }
        }
        if (confirmedCount < 3) {
            return false;
        }
        float averageModuleSize = totalModuleSize / size;
        float totalDeviation = 0.0f;
        for (Object next2 : centers) {
            totalDeviation += Math.abs(((FinderCandidate) next2).estimatedModuleSize - averageModuleSize);
        }
        return totalDeviation <= totalModuleSize * 0.05F;
    }

    /**
     * 依次在竖直、水平和对角线方向做交叉检查，通过后记录或合并候选中心
     *
     * @param i          当前行
     * @param j          当前行中图案的结束列
     * @param stateCount 像素中特征指示器计数，其中在每个元素中显示黑/白特征
     * @return true if a center was confirmed or added
     */
    public final boolean handlePossibleCenter(int i, int j, int[] stateCount) {
        // The total length of the row's five runs is the reference each later cross-check compares
        // its own total against.
        int stateCountTotal = stateCount[0] + stateCount[1] + stateCount[2] + stateCount[3] + stateCount[4];
        // The vertical scan runs down the middle of the central black run; runs [1,1,3,1,1] ending
        // at column 20 give 16.5, truncated to column 16.
        int centerColumn = (int) centerFromEnd(j, stateCount);
        // The central run width caps how far the outer white and black runs may grow in the
        // vertical and horizontal checks, so a scan into a large dark or light area stops early
        // and fails.
        int count = stateCount[2];
        int maxI = this.image.height;
        int maxJ = this.image.width;
        int[] crossCheckStateCount = this.stateCount;
        Arrays.fill(crossCheckStateCount, 0);
        float centerJ = Float.NaN;
        float centerI = Float.NaN;
        // Scanning starts at row i and walks upward first, counting the central black run, then
        // the white run, then the outer black run.
        int k = i;

        // 竖直方向交叉检查
        while (k >= 0 && image.get(centerColumn, k)) {
            crossCheckStateCount[2]++;
            k--;
        }

        // Reaching row -1 while still inside the central run means there is no pattern above, so
        // the check fails and centerI stays NaN.
        if (k >= 0) {
            while (k >= 0 && !image.get(centerColumn, k) && crossCheckStateCount[1] <= count) {
                crossCheckStateCount[1]++;
                k--;
            }

            if (k >= 0 && crossCheckStateCount[1] <= count) {
                while (k >= 0 && image.get(centerColumn, k) && crossCheckStateCount[0] <= count) {
                    crossCheckStateCount[0]++;
                    k--;
                }

                if (crossCheckStateCount[0] <= count) {
                    // Restarts one row below i so that row i is counted only once in the central
                    // run.
                    k = i + 1;

                    while (k < maxI && image.get(centerColumn, k)) {
                        crossCheckStateCount[2]++;
                        k++;
                    }

                    // Hitting the bottom edge in any lower run also fails. The lower runs use a
                    // strict less-than cap, while the upper ones also allow equality.
                    if (k != maxI) {
                        while (k < maxI && !image.get(centerColumn, k) && crossCheckStateCount[3] < count) {
                            crossCheckStateCount[3]++;
                            k++;
                        }

                        if (k != maxI && crossCheckStateCount[3] < count) {
                            while (k < maxI && image.get(centerColumn, k) && crossCheckStateCount[4] < count) {
                                crossCheckStateCount[4]++;
                                k++;
                            }

                            // The vertical total must differ from the row total by less than 40%:
                            // with a total of 14 a difference of 5 passes because 5*5 is below 28,
                            // while 6 fails.
                            if (crossCheckStateCount[4] < count && Math.abs(crossCheckStateCount[0] + crossCheckStateCount[1] + crossCheckStateCount[2] + crossCheckStateCount[3] + crossCheckStateCount[4] - stateCountTotal) * 5 < stateCountTotal * 2 && checkRatio(crossCheckStateCount)) {
                                centerI = centerFromEnd(k, crossCheckStateCount);
                            }
                        }
                    }
                }
            }
        }

        if (Float.isNaN(centerI)) {
            return false;
        } else {
            // 水平方向交叉检查
            int row = (int) centerI;
            // The horizontal check repeats the same scan along the row through centerI, starting
            // from the original center column and using the same cap.
            int maxCount = stateCount[2];
            Arrays.fill(crossCheckStateCount, 0);
            k = centerColumn;

            while (k >= 0 && image.get(k, row)) {
                crossCheckStateCount[2]++;
                k--;
            }

            if (k >= 0) {
                while (k >= 0 && !image.get(k, row) && crossCheckStateCount[1] <= maxCount) {
                    crossCheckStateCount[1]++;
                    k--;
                }

                if (k >= 0 && crossCheckStateCount[1] <= maxCount) {
                    while (k >= 0 && image.get(k, row) && crossCheckStateCount[0] <= maxCount) {
                        crossCheckStateCount[0]++;
                        k--;
                    }

                    if (crossCheckStateCount[0] <= maxCount) {
                        k = centerColumn + 1;

                        while (k < maxJ && image.get(k, row)) {
                            crossCheckStateCount[2]++;
                            k++;
                        }

                        if (k != maxJ) {
                            while (k < maxJ && !image.get(k, row) && crossCheckStateCount[3] < maxCount) {
                                crossCheckStateCount[3]++;
                                k++;
                            }

                            if (k != maxJ && crossCheckStateCount[3] < maxCount) {
                                while (k < maxJ && image.get(k, row) && crossCheckStateCount[4] < maxCount) {
                                    crossCheckStateCount[4]++;
                                    k++;
                                }

                                // This tolerance is tighter, under 20% of the row total, so with
                                // 14 a difference of 2 passes but 3 fails.
                                if (crossCheckStateCount[4] < maxCount && Math.abs(crossCheckStateCount[0] + crossCheckStateCount[1] + crossCheckStateCount[2] + crossCheckStateCount[3] + crossCheckStateCount[4] - stateCountTotal) * 5 < stateCountTotal && checkRatio(crossCheckStateCount)) {
                                    centerJ = centerFromEnd(k, crossCheckStateCount);
                                }
                            }
                        }
                    }
                }
            }

            if (Float.isNaN(centerJ)) {
                return false;
            }

            // 对角线方向交叉检查
            int column = (int) centerJ;
            // The diagonal goes up-left and then down-right through (centerJ, centerI); its loops
            // stop at the image edges but have no length cap.
            Arrays.fill(crossCheckStateCount, 0);
            k = 0;

            while (row >= k && column >= k && image.get(column - k, row - k)) {
                crossCheckStateCount[2]++;
                k++;
            }

            // Each of the five diagonal runs must be non-empty, and a zero in any of them rejects
            // the point.
            if (crossCheckStateCount[2] == 0) {
                return false;
            } else {
                while (row >= k && column >= k && !image.get(column - k, row - k)) {
                    crossCheckStateCount[1]++;
                    k++;
                }

                if (crossCheckStateCount[1] != 0) {
                    while (row >= k && column >= k && image.get(column - k, row - k)) {
                        crossCheckStateCount[0]++;
                        k++;
                    }

                    if (crossCheckStateCount[0] == 0) {
                        return false;
                    } else {
                        // The down-right scan starts at offset 1 because the center pixel was
                        // already counted in the up-left scan.
                        for (k = 1; row + k < maxI && column + k < maxJ && image.get(column + k, row + k); k++) {
                            crossCheckStateCount[2]++;
                        }

                        while (row + k < maxI && column + k < maxJ && !image.get(column + k, row + k)) {
                            crossCheckStateCount[3]++;
                            k++;
                        }

                        if (crossCheckStateCount[3] == 0) {
                            return false;
                        } else {
                            while (row + k < maxI && column + k < maxJ && image.get(column + k, row + k)) {
                                crossCheckStateCount[4]++;
                                k++;
                            }

                            if (crossCheckStateCount[4] == 0) {
                                return false;
                            } else {
                                int totalModuleSize = 0;
                                for (int i1 = 0; i1 < 5; i1++) {
                                    int count2 = crossCheckStateCount[i1];
                                    if (count2 == 0) {
                                        return false;
                                    }
                                    totalModuleSize += count2;
                                }
                                if (totalModuleSize < 7) {
                                    return false;
                                }
                                float moduleSize = totalModuleSize / 7.0f;
                                // This ratio test is looser than checkRatio: the tolerance is
                                // moduleSize/1.333, about three quarters of a module rather than
                                // half. A 14-pixel diagonal gives module 2 and tolerance 1.5, so
                                // each outer run may be 1 to 3 pixels.
                                float maxVariance = moduleSize / 1.333f;
                                // 允许不等于
                                if (Math.abs(moduleSize - crossCheckStateCount[0]) < maxVariance && Math.abs(moduleSize - crossCheckStateCount[1]) < maxVariance &&
                                        Math.abs(3.0f * moduleSize - crossCheckStateCount[2]) < 3.0f * maxVariance &&
                                        Math.abs(moduleSize - crossCheckStateCount[3]) < maxVariance &&
                                        Math.abs(moduleSize - crossCheckStateCount[4]) < maxVariance) {
                                    // The stored module size comes from the row total, not the
                                    // diagonal total, so 14 pixels give 2.0.
                                    float estimatedModuleSize = stateCountTotal / 7.0f;
                                    ArrayList possibleCenters = this.possibleCenters;
                                    int index = 0;
                                    while (true) {
                                        if (index >= possibleCenters.size()) {
                                            // No stored candidate matched, so the point is added
                                            // with count 1 and reported through the callback when
                                            // one is set.
                                            FinderCandidate point = new FinderCandidate(centerJ, centerI, estimatedModuleSize, 1);
                                            possibleCenters.add(point);
                                            ResultPointCallback callback = this.callback;
                                            if (callback != null) {
                                                callback.onCandidateFound(point);
                                            }
                                            return true;
                                        }
                                        FinderCandidate center = (FinderCandidate) possibleCenters.get(index);
                                        // 与已有的中心是否相近?
                                        float estimatedModuleSize2 = center.estimatedModuleSize;
                                        float xPos = center.x;
                                        float yPos = center.y;
                                        // A stored candidate matches when both coordinates are
                                        // within one new module size and the sizes differ by at
                                        // most 1 or by no more than the stored size; the first
                                        // match in list order wins.
                                        if (Math.abs(centerI - yPos) <= estimatedModuleSize && Math.abs(centerJ - xPos) <= estimatedModuleSize) {
                                            float sizeDifference = Math.abs(estimatedModuleSize - estimatedModuleSize2);
                                            if (sizeDifference <= 1.0f || sizeDifference <= estimatedModuleSize2) {
                                                int count3 = center.count;
                                                int newCount = count3 + 1;
                                                float oldWeight = count3;
                                                float newWeight = newCount;
                                                // Merging takes a count-weighted average: a stored
                                                // (100, 50) of size 4.0 seen once, plus a new (102,
                                                // 52) of size 4.4, becomes (101, 51) of size 4.2
                                                // with count 2.
                                                float combinedModuleSize = (oldWeight * center.estimatedModuleSize + estimatedModuleSize) / newWeight;
                                                possibleCenters.set(index, new FinderCandidate((xPos * oldWeight + centerJ) / newWeight, (yPos * oldWeight + centerI) / newWeight, combinedModuleSize, newCount));
                                                return true;
                                            }
                                        }
                                        index++;
                                    }
                                }
                                return false;
                            }
                        }
                    }
                }
                return false;
            }
        }
    }

    /**
     * 根据状态计数的结束位置计算图案的中心
     */
    public static float centerFromEnd(int end, int[] stateCount) {
        // end is the index just past the last run, so stepping back over runs 4 and 3 and half of
        // run 2 lands on the center: end 20 with runs [1,1,3,1,1] gives 20-1-1-1.5 = 16.5.
        return ((end - stateCount[4]) - stateCount[3]) - ((float) stateCount[2] / 2.0f);
    }

    /**
     * 检查状态计数是否接近 1:1:3:1:1 的比例
     */
    public static boolean checkRatio(int[] stateCount) {
        // Rejects any empty run and any total under 7 pixels. After that each one-module run must
        // be within half a module of its expected width, and the central run within one and a half
        // modules of three modules.
        int totalFinderSize = 0;
        for (int i = 0; i < 5; i++) {
            int count = stateCount[i];
            if (count == 0) {
                return false;
            }
            totalFinderSize += count;
        }
        if (totalFinderSize < 7) {
            return false;
        }
        // For [2,2,6,2,2] the module is 2 and the tolerance 1, so the pattern passes; for
        // [2,2,6,2,4] the module is about 2.29 and the last run is off by about 1.71, so it fails.
        float moduleSize = totalFinderSize / 7.0f;
        float maxVariance = moduleSize / 2.0f;
        // 允许不等于
        return Math.abs(moduleSize - stateCount[0]) < maxVariance &&
                Math.abs(moduleSize - stateCount[1]) < maxVariance &&
                Math.abs(3.0f * moduleSize - stateCount[2]) < 3.0f * maxVariance &&
                Math.abs(moduleSize - stateCount[3]) < maxVariance &&
                Math.abs(moduleSize - stateCount[4]) < maxVariance;
    }

    /**
     * Returns the squared distance without a square root, which is enough when distances are only
     * compared.
     */
    public static double squaredDistance(FinderCandidate first, FinderCandidate second) {
        double x = first.x - second.x;
        double y = first.y - second.y;
        return (y * y) + (x * x);
    }
}
