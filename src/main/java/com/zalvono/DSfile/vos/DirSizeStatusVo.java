/*
 * Response whose data reports a directory size calculation: a finished flag, counts of folders and
 * files, and a total size.
 */
package com.zalvono.DSfile.vos;

public class DirSizeStatusVo extends BaseVo{

    private DirSize data;

    public DirSize getData() {
        return data;
    }

    public static class DirSize {

        private boolean finished;
        /**
         * The counts are held as double, so their getters return double rather than whole-number
         * types.
         */
        private double num_dir;
        private double num_file;
        private double total_size;


        public boolean isFinished() {
            return finished;
        }

        public double getNumOfDir() {
            return num_dir;
        }

        public double getNumOfFile() {
            return num_file;
        }

        public double getTotalSize() {
            return total_size;
        }
    }
}
