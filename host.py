#!/usr/bin/env python3
"""Lays out an Eclipse 4.26 IDE from Debian 12's packages with this plug-in installed, and runs it.

  python3 host.py start [WORKSPACE]  builds, then opens the IDE with the plug-in on $DISPLAY, or on an
                                     Xvfb of its own when there is none (default workspace ~/oxf-workspace)
  python3 host.py test [FILTER]      builds, then runs the JUnit tests of the test fragment inside the
                                     workbench (only the classes whose name contains FILTER, if given)

Missing Debian packages are installed with apt-get (as root). Some of Debian's jars need a new bundle
manifest before Equinox takes them; their classes are copied unchanged into target/host/plugins.
"""
import glob, os, re, shutil, subprocess, sys, tempfile, time, zipfile

TOP = os.path.dirname(os.path.abspath(__file__))
HOST = os.path.join(TOP, 'target', 'host')
ECLIPSE = '/usr/lib/eclipse/plugins'
JAVA = '/usr/share/java'
PACKAGES = '''libeclipse-ui-ide-application-java libeclipse-jdt-ui-java libeclipse-jdt-debug-ui-java
libeclipse-debug-ui-java libeclipse-ui-editors-java libequinox-launcher-java libeclipse-e4-ui-workbench-swt-java
libeclipse-e4-ui-css-swt-theme-java libeclipse-e4-ui-workbench-addons-swt-java
libeclipse-e4-ui-workbench-renderers-swt-java libeclipse-ui-views-java libswt-gtk-4-jni libswt-cairo-gtk-4-jni
libswt-glx-gtk-4-jni libswt-webkit-gtk-4-jni libeclipse-ui-navigator-resources-java
libeclipse-emf-ecore-change-java libeclipse-e4-ui-swt-gtk-java libeclipse-ui-themes-java libeclipse-ui-browser-java
libfelix-scr-java libosgi-compendium-java libbatik-java libcommons-jxpath-java libservlet-api-java libbcprov-java
libbcpg-java libxz-java libjna-java libjna-platform-java libicu4j-java libatinject-jsr330-api-java
libgeronimo-annotation-1.3-spec-java libxml-commons-external-java xvfb xdotool imagemagick xdg-utils junit4
libequinox-event-java maven'''.split()
JAVA_BUNDLES = '''org.apache.felix.scr.jar atinject-jsr330-api-1.0.jar geronimo-annotation-1.3-spec.jar icu4j-60.2.jar
xml-apis-ext-1.4.01.jar batik-css.jar batik-util.jar batik-gui-util.jar batik-i18n.jar commons-jxpath.jar
servlet-api-4.0.1.jar jna-5.13.0.jar jna-platform-5.13.0.jar xz-1.9.jar'''.split()
LEFT_OUT = ('org.eclipse.equinox.launcher_', 'org.eclipse.osgi_', 'org.eclipse.osgi.services_',
            'org.eclipse.equinox.console_', 'org.eclipse.jdt.debug_')
STARTS = {'org.eclipse.equinox.common_': '@2:start', 'org.apache.felix.scr.jar': '@2:start',
          'org.eclipse.equinox.event_': '@2:start', 'org.eclipse.core.runtime_': '@start'}


def ensure_packages():
    if subprocess.call(['dpkg', '-s'] + PACKAGES, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL) != 0:
        env = dict(os.environ, DEBIAN_FRONTEND='noninteractive')
        subprocess.check_call(['apt-get', 'update', '-q'], env=env)
        subprocess.check_call(['apt-get', 'install', '-y', '-q', '--no-install-recommends'] + PACKAGES, env=env)


def manifest(headers):
    """Manifest text with each header folded at 72 bytes, as the jar format asks."""
    lines = ['Manifest-Version: 1.0', 'Bundle-ManifestVersion: 2']
    for key, value in headers:
        line = '%s: %s' % (key, value)
        lines.append(line[:70])
        for i in range(70, len(line), 69):
            lines.append(' ' + line[i:i + 69])
    return '\r\n'.join(lines) + '\r\n\r\n'


def rebundle(name, jars, version, headers=(), folders=None, internal=None):
    """Copies the classes of jars (only those directly in folders, if given) into plugins/name.jar,
    exporting every package at version behind a new manifest; packages matching internal are
    exported as x-internal."""
    dst = os.path.join(HOST, 'plugins', name + '.jar')
    if os.path.exists(dst):
        return dst
    entries, packages = {}, set()
    for jar in jars:
        with zipfile.ZipFile(jar) as z:
            for n in z.namelist():
                if n.startswith('META-INF/') or n.endswith('/') or n in entries \
                        or folders and os.path.dirname(n) not in folders:
                    continue
                entries[n] = z.read(n)
                if n.endswith('.class'):
                    packages.add(n.rsplit('/', 1)[0].replace('/', '.'))
    exports = ','.join('%s;version="%s"%s' % (p, version, ';x-internal:=true' if internal and internal.match(p) else '')
                       for p in sorted(packages))
    text = manifest([('Bundle-SymbolicName', name + ';singleton:=true'), ('Bundle-Version', version)]
                    + list(headers) + [('Export-Package', exports)])
    os.makedirs(os.path.dirname(dst), exist_ok=True)
    with zipfile.ZipFile(dst + '.tmp', 'w', zipfile.ZIP_DEFLATED) as out:
        out.writestr('META-INF/MANIFEST.MF', text)
        for n in sorted(entries):
            out.writestr(n, entries[n])
    os.rename(dst + '.tmp', dst)
    return dst


def rebundled():
    """The jars of ECLIPSE-HOST's list whose manifests Equinox does not take as Debian ships them."""
    cmpn = os.path.join(JAVA, 'osgi.cmpn-7.0.0.jar')
    framework = [('Import-Package', 'org.osgi.framework;resolution:=optional')]
    return [
        rebundle('org.eclipse.swt', [os.path.join(JAVA, 'org.eclipse.swt.jar')], '3.122.0',
                 [('Eclipse-ExtensibleAPI', 'true')], internal=re.compile(r'org\.eclipse\.swt\.internal')),
        rebundle('org.osgi.service.event', [cmpn], '1.4.0', framework, ('org/osgi/service/event',)),
        rebundle('org.osgi.service.prefs', [cmpn], '1.1.1', framework, ('org/osgi/service/prefs',)),
        rebundle('org.osgi.service.cm', [cmpn], '1.6.0', framework, ('org/osgi/service/cm',)),
        rebundle('org.osgi.service.metatype', [cmpn], '1.4.0', framework, ('org/osgi/service/metatype',)),
        rebundle('org.osgi.util.promise', [cmpn], '1.1.1', framework, ('org/osgi/util/promise', 'org/osgi/util/function')),
        rebundle('bcprov', [os.path.join(JAVA, 'bcprov-1.72.jar'), os.path.join(JAVA, 'bcpg-1.72.jar')], '1.72.0'),
        rebundle('org.junit', [os.path.join(JAVA, 'junit4.jar'), os.path.join(JAVA, 'hamcrest.jar')], '4.13.2'),
    ]


def jdt_debug():
    """Debian's org.eclipse.jdt.debug names a jdimodel.jar it does not hold: its classes sit at the root."""
    src = glob.glob(os.path.join(ECLIPSE, 'org.eclipse.jdt.debug_*.jar'))[0]
    dst = os.path.join(HOST, 'plugins', os.path.basename(src))
    if not os.path.exists(dst):
        os.makedirs(os.path.dirname(dst), exist_ok=True)
        with zipfile.ZipFile(src) as z, zipfile.ZipFile(dst + '.tmp', 'w', zipfile.ZIP_DEFLATED) as out:
            for n in z.namelist():
                data = z.read(n)
                if n == 'META-INF/MANIFEST.MF':
                    data = data.replace(b'Bundle-ClassPath: jdimodel.jar', b'Bundle-ClassPath: .')
                out.writestr(n, data)
        os.rename(dst + '.tmp', dst)
    return dst


def build():
    subprocess.check_call(['mvn', '-q', '-B', 'package'], cwd=TOP)


def configure(test):
    """Writes config.ini and empties the rest of the configuration folder, since the extension
    registry's cache there survives -clean and would hide a changed plugin.xml."""
    conf = os.path.join(HOST, 'configuration')
    shutil.rmtree(conf, ignore_errors=True)
    os.makedirs(conf)
    jars = [j for j in sorted(glob.glob(os.path.join(ECLIPSE, '*.jar')))
            if not os.path.basename(j).startswith(LEFT_OUT)]
    jars += rebundled() + [jdt_debug()] + [os.path.join(JAVA, j) for j in JAVA_BUNDLES]
    jars += [os.path.join(TOP, 'target', 'classes') + '/',
             os.path.join(TOP, 'stubs', 'vallador.oxfstudio.eclipse.oxfruntime') + '/']
    if test:
        jars.append(os.path.join(TOP, 'target', 'test-classes') + '/')
    bundles = []
    for j in jars:
        start = [s for p, s in STARTS.items() if os.path.basename(j).startswith(p)]
        bundles.append('reference:file:' + j + (start[0] if start else ''))
    osgi = glob.glob(os.path.join(ECLIPSE, 'org.eclipse.osgi_*.jar'))[0]
    with open(os.path.join(conf, 'config.ini'), 'w') as f:
        f.write('osgi.framework=file:%s\nosgi.bundles.defaultStartLevel=4\nosgi.checkConfiguration=true\n'
                'eclipse.application=org.eclipse.ui.ide.workbench\nosgi.bundles=%s\n' % (osgi, ','.join(bundles)))


def xvfb():
    """Starts an Xvfb on the first free display number and returns (process, display)."""
    n = 90
    while os.path.exists('/tmp/.X%d-lock' % n) or os.path.exists('/tmp/.X11-unix/X%d' % n):
        n += 1
    proc = subprocess.Popen(['Xvfb', ':%d' % n, '-screen', '0', '1600x1000x24', '-nolisten', 'tcp'],
                            stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    for _ in range(100):
        if os.path.exists('/tmp/.X11-unix/X%d' % n):
            break
        time.sleep(0.1)
    return proc, ':%d' % n


def launch(workspace, test, props):
    screen, display = (None, os.environ['DISPLAY']) if os.environ.get('DISPLAY') and not test else xvfb()
    env = dict(os.environ, DISPLAY=display, NO_AT_BRIDGE='1')
    launcher = glob.glob(os.path.join(ECLIPSE, 'org.eclipse.equinox.launcher_*.jar'))[0]
    cmd = ['java'] + ['-D%s=%s' % p for p in props] + ['-jar', launcher, '-install', HOST,
           '-configuration', os.path.join(HOST, 'configuration'), '-data', workspace, '-consoleLog',
           '-nosplash', '-clean']
    if test:
        cmd += ['-application', 'vallador.oxfstudio.eclipse.testapp']
    try:
        if not test:
            return subprocess.call(cmd, env=env)
        proc = subprocess.Popen(cmd, env=env, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
        summary = None
        for line in proc.stdout:
            sys.stdout.write(line)
            sys.stdout.flush()
            if re.match(r'^\d+ passed, \d+ failed$', line.strip()):
                summary = line.split()
        rc = proc.wait()
        if summary is None:
            print('The tests did not run: the plug-in or the workbench did not start.')
            return 1
        print(' '.join(summary))
        return 0 if rc == 0 and summary[2] == '0' else 1
    finally:
        if screen:
            screen.terminate()


def main(argv):
    if len(argv) < 2 or argv[1] not in ('start', 'test'):
        print(__doc__)
        return 2
    test = argv[1] == 'test'
    ensure_packages()
    build()
    configure(test)
    if test:
        workspace = tempfile.mkdtemp(prefix='oxf-test-workspace-')
        props = [('oxf.tests', argv[2] if len(argv) > 2 else ''),
                 ('oxf.tomcat.home', glob.glob(os.path.join(TOP, 'target', 'tomcat', 'apache-tomcat-*'))[0])]
    else:
        workspace = os.path.abspath(argv[2] if len(argv) > 2 else os.path.expanduser('~/oxf-workspace'))
        props = []
        print('Workspace: ' + workspace)
    return launch(workspace, test, props)


if __name__ == '__main__':
    sys.exit(main(sys.argv))
