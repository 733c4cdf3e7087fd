/** ExecuteOnComplete tasks for the installer's tests: one done, one skipped. */
public class InstallTasks {
  public Boolean register() {
    return Boolean.TRUE;
  }

  public Boolean check() {
    return Boolean.FALSE;
  }
}
