/**
 * Command-line tool that reads a commit or recover command with comma-separated numeric lists
 * after -pi and -rb, then passes both int arrays to a native routine. The static block must load
 * the native library before main makes any native call, and a failed load exits with status 46.
 * main checks its arguments in a fixed order and exits with a distinct status from 40 to 45 for
 * each error. A native return of 1 becomes exit 0; any other value becomes the process exit status
 * directly.
 */
class patchgen{

    static{
        try{
                String osName = System.getProperty("os.name").toLowerCase();
                System.out.format("loading the appropriate library for %s\n", osName);
                // Any OS name containing "win" after lowercasing loads the library by short name
                // from the library path; every other system needs an absolute path.
                if (osName.indexOf("win") >= 0)
                {
                    System.loadLibrary("orapatchgensh12");
                    System.out.println("orapatchgensh12.dll loaded succesfully.\n");
                }
                else
                {
                    // If the variable is unset, getenv returns null and the concatenation gives a
                    // path starting with "null", so the load throws and the handler exits with 46.
                    String ORACLE_HOME = System.getenv("ORACLE_HOME");
                    System.load(ORACLE_HOME + "/lib/libpatchgensh12.so");
                    System.out.println("patchgensh12.so loaded succesfully.\n");
                }
        } catch (UnsatisfiedLinkError e) {
            System.err.println(e);
            System.exit(46);
        }
    }

    /**
     * Each takes the apply list first and the rollback list second; main treats a return of 1 as
     * success.
     */
    private native int kgfpmjCommit(int[] apply, int[] rollback);
    private native int kgfpmjRecover(int[] apply, int[] rollback);

    public static void main (String args[])
     {
        int ret=-1;
        patchgen patchgen = new patchgen();

        if(args.length==0) {
            System.out.println("Error001: Please provide arguments: 1.commit 2.recover ");
            System.exit(40);
        }

        String cmd = args[0].toUpperCase();
        String CMD_COMMIT = "COMMIT";
        String CMD_RECOVER = "RECOVER";
        String opt_pi = "-PI";
        String opt_rb = "-RB";
        if( cmd.equals(CMD_COMMIT) || cmd.equals(CMD_RECOVER) ) {
            String sep = "[,]";
            // Starting empty means a list that is never given reaches native code as a zero-length
            // array, not null.
            int[] pi = {};
            int[] rb = {};
            int i=0;
            // 1 means the option was never followed by a non-empty value; main exits with 44 only
            // if both stay 1.
            int empty_rb=1;
            int empty_pi=1;
            // The command plus one option plus its value is the minimum, e.g. "commit -pi 5"; this
            // count does not check which tokens are options.
            if(args.length<3) {
                System.out.println("Error002: Please provide comma seperated -pi and -rb list as input.");
                System.exit(41);
            }
            // Every token is scanned, values included, so a repeated -pi replaces the earlier
            // array, and a value that is itself "-rb" is parsed as numbers and fails.
            for(i=1;i<args.length;i++) {
                String curr_cmd = args[i].toUpperCase();
                if(curr_cmd.equals(opt_pi)) {
                    if(i+1<args.length&&!args[i+1].isEmpty()){
                        empty_pi = 0;
                        // The regex matches a single comma: "101,202" gives {101,202}; split drops
                        // trailing empty pieces, but "1,,2" leaves an empty piece that fails
                        // parsing.
                        String[] split = args[i+1].split(sep);
                        pi = new int[split.length];
                        try{
                            for(int k=0;k<split.length;k++) {
                                pi[k] = Integer.parseInt(split[k]);
                            }
                        } catch(NumberFormatException e) {
                            System.err.print("Error003 : Please provide patchid as numbers only\n");
                            System.exit(42);
                        }
                    }
                }
                else if(curr_cmd.equals(opt_rb)) {
                    if(i+1<args.length&&!args[i+1].isEmpty()){
                        empty_rb = 0;
                        String[] split = args[i+1].split(sep);
                        rb = new int[split.length];
                        try{
                            for(int k=0;k<split.length;k++) {
                                rb[k] = Integer.parseInt(split[k]);
                            }
                        } catch(NumberFormatException e) {
                            System.err.print("Error004 : Please provide patchid as numbers only\n");
                            System.exit(43);
                        }
                    }
                }
            }
            if( (empty_rb != 0) && (empty_pi != 0) ) {
                System.err.print("Error005 :COMMIT or RECOVER needs atleast -pi or -rblist ");
                System.exit(44);
            }
            // Any native result other than 1 goes straight to System.exit.
            if(cmd.equals(CMD_COMMIT)) {
                ret=patchgen.kgfpmjCommit(pi,rb);
                if(ret==1) {
                    System.out.println("Note: Successfully commited, created .s file with apply and recover patches");
                    System.exit(0);
                }
                else
                    System.exit(ret);
            }
            else {
                // recover swaps the apply and rollback lists
                ret=patchgen.kgfpmjCommit(rb,pi);
                if(ret==1) {
                System.out.println("Note: Successfully rolled back .s file");
                    System.exit(0);
                }
                else
                    System.exit(ret);
            }
        }
        else {
            // Reached for any first argument other than commit or recover, compared without regard
            // to case.
            System.out.println("Error007: Please provide arguments: 1.commit 2.recover ");
            System.exit(45);
        }
    }
}
