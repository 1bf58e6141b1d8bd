// Stand-in for the platform (absent here): loggers that print warn/error to stderr and drop debug/info.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> cls) {
        return new StderrLog(cls.getSimpleName());
    }

    private static final class StderrLog implements Log {

        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private void print(String level, String msg, Throwable t) {
            System.err.println(level + " [" + name + "] " + msg);
            if (t != null) {
                t.printStackTrace();
            }
        }

        private static String format(String format, Object... args) {
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int i = 0;
            int at;
            while (i < args.length && (at = format.indexOf("{}", from)) >= 0) {
                sb.append(format, from, at).append(args[i++]);
                from = at + 2;
            }
            return sb.append(format.substring(from)).toString();
        }

        @Override
        public void debug(String msg) {
        }

        @Override
        public void info(String msg) {
        }

        @Override
        public void info(String format, Object... args) {
        }

        @Override
        public void warn(String msg) {
            print("WARN", msg, null);
        }

        @Override
        public void warn(String msg, Throwable t) {
            print("WARN", msg, t);
        }

        @Override
        public void warn(String format, Object... args) {
            print("WARN", format(format, args), null);
        }

        @Override
        public void error(String msg) {
            print("ERROR", msg, null);
        }

        @Override
        public void error(Throwable t) {
            print("ERROR", String.valueOf(t), t);
        }

        @Override
        public void error(String msg, Throwable t) {
            print("ERROR", msg, t);
        }

        @Override
        public void error(String format, Object... args) {
            print("ERROR", format.contains("%s") ? String.format(format, args) : format(format, args), null);
        }
    }
}
