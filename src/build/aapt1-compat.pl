#!/usr/bin/perl
# Rewrites unpacked AAR resources (written for aapt2) in place so that Debian's aapt
# (aapt1, v10) can compile them against API-29 framework-res.
#   aapt1-compat.pl RES_DIR...        (RES_DIR = target/aar/x/<aar>/res)
# Prints, per library, which rule changed something.
use strict;
use warnings;
use File::Find;

my @dirs = @ARGV;
my %stat;    # "lib rule" => count
sub lib_of { $_[0] =~ m{/([^/]+)/res(?:/|$)} ? $1 : $_[0] }
sub slurp { local $/; open my $f, '<', $_[0] or die "$_[0]: $!"; my $s = <$f>; close $f; $s }
sub spew  { open my $f, '>', $_[0] or die "$_[0]: $!"; print $f $_[1]; close $f }

# R1. Folders for API 30+ (values-v31, color-v31, ...) use framework resources that
#     API-29 framework-res lacks (android:lStar, @android:color/system_neutral1_600, ...).
#     Drop them: the unqualified folders stay, so every resource still exists.
for my $d (@dirs) {
  opendir my $h, $d or die "$d: $!";
  for my $q (readdir $h) {
    next unless $q =~ /-v(\d+)(?:-|$)/ && $1 >= 30;
    system('rm', '-rf', "$d/$q") == 0 or die "rm $d/$q";
    $stat{lib_of($d) . " R1-drop-$q"}++;
  }
  closedir $h;
}

my @files;
find(sub { push @files, $File::Find::name if -f $_ && /\.xml$/ }, @dirs);
my $is_values = qr{/values[^/]*/[^/]+\.xml$};

# R2. <macro name="m">body</macro> is aapt2-only (material >= 1.7): collect, drop,
#     and inline every @macro/m reference below.
my %macro;
for my $file (grep { /$is_values/ } @files) {
  my $s = slurp($file);
  next unless $s =~ /<macro\b/;
  while ($s =~ m{<macro\s+name="([^"]+)"\s*>\s*(.*?)\s*</macro>}gs) { $macro{$1} = $2 }
  my $n = ($s =~ s{[ \t]*<macro\s+name="[^"]+"\s*>.*?</macro>[ \t]*\n?}{}gs);
  $stat{lib_of($file) . " R2-macro"} += $n;
  spew($file, $s);
}

sub apply {    # apply(\$s, file, rule, sub { s/// on $_ })
  my ($sref, $file, $rule, $code) = @_;
  local $_ = $$sref;
  my $n = $code->();
  if ($n) { $stat{lib_of($file) . " $rule"} += $n; $$sref = $_ }
}

for my $file (@files) {
  my $s = slurp($file);
  my $o = $s;
  apply(\$s, $file, 'R2-macro-ref', sub {
    my $t = 0;
    for my $pass (1 .. 5) {    # a macro body may name another macro
      my $n = s{\@macro/([A-Za-z0-9_.]+)}{exists $macro{$1} ? $macro{$1} : "\@macro/$1"}ge;
      last unless $n; $t += $n;
    }
    $t });
  if ($file !~ $is_values) {
    # R3. aapt2 resolves "@id/x" against ids declared anywhere; aapt1 only knows ids
    #     already created ("@+id/x" creates one, so it is always safe in attributes).
    apply(\$s, $file, 'R3-@id', sub { s{"\@id/}{"\@+id/}g });
  } else {
    # R4. <id name="x"/> shorthand (lifecycle 2.5, activity 1.6, savedstate 1.2, ...).
    apply(\$s, $file, 'R4-<id>', sub {
      s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g
        + s{<id\s+name="([^"]+)"\s*>\s*</id>}{<item type="id" name="$1"/>}g });
    # R5. A framework attr listed in a declare-styleable must not carry a format
    #     (constraintlayout 2.1: <attr format="dimension" name="android:translationX"/>).
    apply(\$s, $file, 'R5-android-attr-format', sub {
      s{<attr\s+format="[^"]*"\s+name="(android:[^"]+)"}{<attr name="$1"}g
        + s{<attr\s+name="(android:[^"]+)"\s+format="[^"]*"}{<attr name="$1"}g });
    # R6. android:lStar (API 31) in <declare-styleable name="ColorStateListItem">
    #     (androidx.core >= 1.6). A local attr "android_lStar" keeps the generated field
    #     R.styleable.ColorStateListItem_android_lStar that core's code reads.
    apply(\$s, $file, 'R6-lStar', sub {
      s{<attr\s+name="android:lStar"\s*/>}{<attr name="android_lStar" format="float"/>}g });
    # R7. fraction-valued <dimen>30%</dimen> (material >= 1.5); aapt1 wants an item.
    apply(\$s, $file, 'R7-fraction-dimen', sub {
      s{<dimen\s+name="([^"]+)"\s*>\s*(-?[0-9.]+%p?)\s*</dimen>}{<item name="$1" type="dimen" format="fraction">$2</item>}g });
  }
  spew($file, $s) if $s ne $o;
}

my %bylib;
for my $k (sort keys %stat) { my ($lib, $rule) = split / /, $k, 2; push @{ $bylib{$lib} }, "$rule x$stat{$k}" }
print STDERR "aapt1-compat: $_: ", join(', ', @{ $bylib{$_} }), "\n" for sort keys %bylib;
printf STDERR "aapt1-compat: %d XML files in %d res folders checked\n", scalar(@files), scalar(@dirs);
